/*
 * Shows the game library in a RecyclerView and runs the dialogs that add, import, install, filter
 * and sort games. onCreateView loads the games through LauncherUtils and hands the same list to a
 * GameListAdapter. Filtering and refreshing then change that list in place, and refreshLayout
 * re-attaches the adapter with a new layout manager. A game being added moves through gameEntry
 * and, when it comes from a shared URI, through intentGameEntry: the title dialog leads to the
 * icon dialog, which leads to LauncherUtils.addGame. Background work runs on IO coroutines and
 * returns to the UI through runOnUi, which drops the action once the fragment is detached. The
 * layout mode, animation and sort choices are read from the app settings and written back to them.
 */
package cyou.joiplay.joiplay.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.GameListSwipeCallback
import cyou.joiplay.joiplay.adapters.GameListAdapter
import cyou.joiplay.joiplay.installer.InstallerActivity
import cyou.joiplay.joiplay.joidec.JoiDec
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.GameDB
import cyou.joiplay.joiplay.utilities.GameEntry
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import cyou.joiplay.joiplay.utilities.getBoolean
import cyou.joiplay.joiplay.utilities.getString
import cyou.joiplay.joiplay.utilities.putBoolean
import cyou.joiplay.joiplay.utilities.putString
import cyou.joiplay.joiplay.views.GridListManager
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import cyou.joiplay.joiplay.activities.refreshGameMap
import net.lingala.zip4j.ZipFile
import ui.ColorTransformation

class LauncherFragment : Fragment() {
    /**
     * Forwarders that take the fragment as an argument and call the matching instance member on
     * it.
     */
    companion object {
        fun showTitleDialog(fragment: LauncherFragment, context: Context) = fragment.showTitleDialog(context)

        fun showIconDialog(fragment: LauncherFragment, context: Context) = fragment.showIconDialog(fragment, context)

        fun showSortDialog(fragment: LauncherFragment, sortList: List<String>, currentSort: String, sortingButton: MaterialButton) =
            fragment.showSortDialog(fragment, sortList, currentSort, sortingButton)

        fun submitAddGame(ref: Ref.ObjectRef<*>, fragment: LauncherFragment, otherRef: Ref.ObjectRef<*>, gameVersionLay: TextInputLayout, progDialog: MaterialDialog) =
            fragment.submitAddGame(fragment, gameVersionLay, progDialog)

        /**
         * Goes through runOnUi, so the Runnable is skipped when the fragment is no longer added.
         */
        fun runOnMainThread(fragment: LauncherFragment, action: Runnable) = fragment.runOnUi { action.run() }

        /** Closes the filter dialog, shows the progress dialog and applies search, type filter and sort. */
        fun applyFilter(
            filterDialog: MaterialDialog,
            progressDialog: Ref.ObjectRef<*>,
            sortingCheckBox: MaterialCheckBox,
            fragment: LauncherFragment,
            searchInput: TextInputLayout,
        ) {
            // The cast is unchecked because of erasure. A Ref holding anything other than a
            // MaterialDialog fails with ClassCastException only where element is first read.
            @Suppress("UNCHECKED_CAST")
            val progress = progressDialog as Ref.ObjectRef<MaterialDialog>
            filterDialog.dismiss()
            progress.element.cancelable(false)
            progress.element.show()
            // The search text is stored before filtering runs, and it stays stored even if
            // filtering throws.
            fragment.currentFilter = searchInput.editText?.text?.toString() ?: ""
            try {
                fragment.applyGameFilter(sortingCheckBox, searchInput, progress)
            } catch (e: Exception) {
                progress.element.dismiss()
                LogUtils.logError(Log.getStackTraceString(e))
            }
            // Runs on both outcomes, so the empty-library view matches whatever the list now
            // holds.
            fragment.adapter.updateEmptyState()
        }
    }

    /**
     * Stored by name under the "layoutMode" setting and read back with valueOf, which throws
     * IllegalArgumentException for a stored name that no constant has. Renaming a constant
     * therefore breaks saved settings.
     */
    enum class LayoutMode {
        GridSmall,
        GridLarge,
        List,
    }

    /**
     * Mutable record of a game while it is being added. Every field defaults to an empty string,
     * and showTitleDialogWithIntent treats an empty executable as "nothing found".
     */
    data class SimpleGameEntry(
        var id: String = "",
        var title: String = "",
        var version: String = "",
        var executable: String = "",
        var folder: String = "",
        var icon: String = "",
        var type: String = "",
        var path: String = "",
    )

    /**
     * Assigned in onCreateView. Any earlier use throws UninitializedPropertyAccessException.
     */
    internal lateinit var adapter: GameListAdapter
    /**
     * Type labels picked in the type filter dialog, taken from R.array.types. An empty list means
     * every type, and the filter dialog's button then reads "all".
     */
    internal var selectedTypes = mutableListOf<String>()
    /**
     * The last search text. An empty string means no text filter; refreshGameList and the filter
     * dialog's clear button reset it to that.
     */
    internal var currentFilter: String = ""
    /**
     * Set from the "sort" setting each time the filter dialog opens, and changed by the clear
     * button.
     */
    internal var sortKey: String = ""
    internal var searchQuery: String = ""

    /**
     * Both are reset at the start of showImportArchiveDialog. The chooser and the password prompt
     * set them again before processArchive reads the path.
     */
    internal var archivePath: String = ""
    internal var archivePassword: String = ""

    /**
     * A new dialog is assigned on each call to showAddGameDialogScoped.
     */
    internal lateinit var addGameScopedDialog: MaterialDialog

    /**
     * submitAddGame reads gameFile, so it must be assigned before that call or the read throws.
     */
    internal lateinit var gameFile: String
    internal lateinit var gameFolder: String

    /**
     * The entry that the title and icon dialogs fill in and that LauncherUtils.addGame receives.
     * showFileDialog replaces it, and so does showTitleDialog when an intent entry exists.
     */
    var gameEntry: SimpleGameEntry = SimpleGameEntry()
    /**
     * Non-null while an add started from a shared URI is running. The icon dialog clears it when
     * it finishes or is cancelled, and a new file pick clears it too.
     */
    var intentGameEntry: SimpleGameEntry? = null

    /**
     * Main-dispatcher scope used by refreshGames, so the list rebuild after the IO step runs on
     * the main thread.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Corner radius in pixels for the icon previews. It is 0, giving square corners, when the
     * lookup below fails.
     */
    internal val cornerRadius: Float

    init {
        var radius = 0
        try {
            // The dimension is found by field name through reflection on the generated R.dimen
            // class. getInt reads a static field, so the object passed to it is ignored.
            val field = R.dimen::class.java.getDeclaredField("_6sdp")
            val dimenId = field.getInt(field)
            // A missing field or a null appContext throws here, and the catch below leaves radius
            // at 0. getDimension returns pixels as a float; for example, 7.5 rounds to 8.
            radius = JoiPlay.appContext!!.resources.getDimension(dimenId).roundToInt()
        } catch (_: Exception) {
        }
        cornerRadius = radius.toFloat()
    }

    /**
     * Read once when the fragment is constructed and passed to the adapter in onCreateView.
     */
    internal val adapterMode: Int? = JoiPlay.adapterMode

    /**
     * The list the adapter is built around. Filtering and refreshing clear and refill this same
     * instance and then notify the adapter; they never assign a new list.
     */
    lateinit var games: ArrayList<Game>
    /**
     * Stays empty until the background load in onCreateView finishes. If that load fails, it stays
     * empty.
     */
    var gameEntries: List<GameEntry> = emptyList()

    lateinit var gListView: RecyclerView

    internal lateinit var gameTitleLay: TextInputLayout
    /**
     * Title completion in showTitleDialog takes this list as it stands when the dialog opens. A
     * dialog opened before the load finishes offers no suggestions.
     */
    var gameTitles: List<String> = emptyList()

    /**
     * submitAddGame dismisses this dialog and anchors its snackbar on the dialog's view.
     */
    internal lateinit var addGameDialog: MaterialDialog

    /** The add-game dialog's file name label, icon name label and icon preview. */
    internal lateinit var gameFileText: MaterialTextView
    internal lateinit var gameIconText: MaterialTextView

    internal lateinit var gameIconImageView: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Runs before inflation so the activity is set up before any view of this fragment exists.
        LauncherUtils.setupActivity(requireActivity())

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_launcher, container, false)

        gListView = rootView.findViewById(R.id.gameListView)
        // Tells RecyclerView that item changes do not change the list's own size, so it can skip
        // relayout of the whole view on updates.
        gListView.setHasFixedSize(true)

        // Keeps up to 64 off-screen items bound, so scrolling back to them needs no rebind.
        val viewCacheSize = 64
        gListView.setItemViewCacheSize(viewCacheSize)

        games = LauncherUtils.loadGames()

        // The adapter receives the same games list that filter and refreshGameList later change in
        // place.
        adapter = GameListAdapter(games, adapterMode)

        // Swipe gestures on items are handled by GameListSwipeCallback, which gets the adapter.
        ItemTouchHelper(GameListSwipeCallback(adapter)).attachToRecyclerView(gListView)

        // Sets the layout manager and attaches the adapter now. postRefresh repeats this once the
        // current main-thread message has finished.
        refreshLayout(null, null)

        postRefresh()

        // Load the game database in the background for title completion
        CoroutineScope(Dispatchers.Default).launch(
            CoroutineExceptionHandler { _, throwable ->
                LogUtils.logError(Log.getStackTraceString(throwable))
            },
        ) {
            gameEntries = GameDB.getEntries(requireContext())
            gameTitles = gameEntries.map { it.title }
        }

        return rootView
    }

    /**
     * Alias of runOnUi, so the same detached-fragment rule applies.
     */
    fun runOnMainThread(action: () -> Unit) = runOnUi(action)

    /** Without all-files access (Android 11 and later) a game is added by copying the folder picked in the system picker. */
    fun addGame() = if (android.os.Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) showFolderDialog() else showFileDialog()

    /**
     * noAutoDismiss keeps the dialog open after Choose, leaving the click action to close it.
     * cancelable(false) stops back and outside taps from closing it.
     */
    internal fun showFolderDialog() {
        MaterialDialog(requireContext()).noAutoDismiss().cancelable(false)
            .message(R.string.select_game_folder)
            .positiveButton(R.string.choose, click = FolderSelectionDialogAction(this, requireContext()))
            .negativeButton(R.string.cancel) { it.dismiss() }
            .show()
    }

    fun importArchive() = showImportArchiveDialog()

    fun importRga() = showImportRGADialog()

    fun installPackage() = showPackageInstallDialog()

    /**
     * The activity is passed on as the Context for the dialogs.
     */
    fun handleUri(activity: Activity, uri: Uri) = showTitleDialogWithIntent(activity, uri)

    fun setLayoutMode(mode: LayoutMode?, animate: Boolean?) = refreshLayout(mode, animate)

    /** After a game was added: shows the library again with [filter] as the search text. */
    fun setLayoutMode(mode: GameListAdapter.AdapterMode, filter: String?) {
        adapter.adapterMode = mode.ordinal
        filter(filter ?: "")
        // The saved layout mode is used, and the adapter is re-attached so items rebind in the new
        // mode.
        refreshLayout(null, null)
    }

    fun setAnimationsDisabled(disable: Boolean) = disableAnimations(disable)

    /** Shows only the games whose title contains [text] (all games for an empty text). */
    fun filter(text: String) {
        currentFilter = text
        games.clear()
        games.addAll(adapter.originalGames.filter { it.title.contains(text, ignoreCase = true) })
        adapter.notifyDataSetChanged()
        adapter.updateEmptyState()
    }

    /** Reloads the games from the game map; with [invalidate], games whose folder is gone are dropped and the map saved first. */
    fun refreshGames(invalidate: Boolean) {
        scope.launch(CoroutineExceptionHandler { _, throwable -> LogUtils.logError(Log.getStackTraceString(throwable)) }) {
            // With invalidate, the map is rebuilt on the IO dispatcher first. The list is then
            // rebuilt back on the main dispatcher.
            if (invalidate) withContext(Dispatchers.IO) { refreshGameMap() }
            refreshGameList()
        }
    }

    /**
     * Puts the same loaded games into both the adapter's original list and the displayed list. It
     * drops the text and type filters and re-attaches the adapter through refreshLayout, which
     * redraws every item.
     */
    fun refreshGameList() {
        // A detached fragment skips the reload entirely, leaving both lists as they were.
        if (!isAdded) return
        val loaded = LauncherUtils.loadGames()
        adapter.originalGames.clear()
        adapter.originalGames.addAll(loaded)
        games.clear()
        games.addAll(loaded)
        currentFilter = ""
        selectedTypes.clear()
        refreshLayout(null, null)
    }

    fun runOnUi(action: () -> Unit) {
        // Once the fragment is detached (its screen left or rotated) there is no activity, and
        // [action], posted by background work, is dropped, also when it was posted just before.
        activity?.runOnUiThread { if (isAdded) action() }
    }

    /**
     * Sets an empty intent entry and shows a progress dialog. It then resolves the URI on the IO
     * dispatcher and, when an executable was found, opens the title dialog, which copies the
     * intent entry into gameEntry.
     */
    @SuppressLint("CheckResult")
    fun showTitleDialogWithIntent(
        context: Context,
        uri: Uri,
    ) {
        if (!isAdded || isDetached) {
            // Bail if the fragment is not attached
            return
        }

        // TitleFromIntentCoroutine receives this fragment, and the completion handler below reads
        // this entry's executable to decide whether to go on.
        intentGameEntry = SimpleGameEntry()

        val initDialog =
            MaterialDialog(requireContext()).customView(
                R.layout.dialog_progress,
            )
        val messageView =
            initDialog
                .getCustomView()
                .findViewById<MaterialTextView>(R.id.dialogProgressText)

        messageView.setText(R.string.checking_game_files)

        initDialog.cancelable(false)

        initDialog.show()

        // On failure the exception handler closes the progress dialog, shows a generic error and
        // logs the trace. The completion handler below then does nothing, because throwable is
        // non-null.
        CoroutineScope(Dispatchers.IO).launch(
            CoroutineExceptionHandler { _, throwable ->
                requireActivity().runOnUiThread {
                    initDialog.dismiss()
                    MaterialDialog(context).message(R.string.error)
                        .positiveButton(R.string.ok)
                        .show()
                }
                val stackTraceString = Log.getStackTraceString(throwable)
                LogUtils.logError(stackTraceString)
            },
        ) {
            // The progress dialog is handed over inside a Ref together with the URI and context.
            TitleFromIntentCoroutine(this@LauncherFragment, uri, Ref.ObjectRef<MaterialDialog?>().also { it.element = initDialog }, context).run()
        }.invokeOnCompletion { throwable ->
            // An unresolved path has shown its error already and left the entry empty.
            if (throwable == null && !intentGameEntry?.executable.isNullOrEmpty()) {
                // Completion handlers run on the thread that finishes the job, here an IO worker,
                // so the dialog switch is posted to the UI thread.
                requireActivity().runOnUiThread {
                    initDialog.dismiss()
                    showTitleDialog(context)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    fun showImportArchiveDialog() {
        // Cleared so that a password typed for an earlier archive is not reused for the next one.
        archivePath = ""
        archivePassword = ""

        try {
            // Extensions are compared in lower case, so "GAME.ZIP" passes. For "game.tar.gz" the
            // extension is "gz", which is in the list.
            val archiveExtensions = listOf("zip", "rar", "7z", "tar", "gz", "xz", "bz2")
            // Directories are accepted so that the chooser can navigate into them.
            val archiveFilter: (File) -> Boolean = {
                it.isDirectory || archiveExtensions.contains(it.extension.lowercase())
            }
            // The chooser starts in the "defFolder" setting and falls back to the external storage
            // root.
            MaterialDialog(requireContext()).title(R.string.chose_file)
                .negativeButton(R.string.cancel) {
                }
                .positiveButton(R.string.choose)
                .fileChooser(
                    requireContext(),
                    File(
                        JoiPlay.getSettings().app.getString(
                            "defFolder",
                            Environment.getExternalStorageDirectory().absolutePath,
                        ),
                    ),
                    archiveFilter,
                ) { _, file ->
                    archivePath = file.absolutePath
                    // Only an encrypted zip gets a password prompt. Any other encrypted format
                    // shows an error and stops the import.
                    if (JoiDec.hasPassword(archivePath)) {
                        when (file.extension.lowercase()) {
                            "zip" -> {
                                MaterialDialog(requireContext()).message(R.string.dialog_archive_password_required)
                                    .input { _, password ->
                                        archivePassword = password.toString()
                                    }
                                    .positiveButton(R.string.next) {
                                        // Here this is the fragment, because these dialog lambdas
                                        // take the dialog as a parameter rather than as a
                                        // receiver.
                                        processArchive(this)
                                    }
                                    .show()
                            }

                            else -> {
                                MaterialDialog(requireContext()).title(R.string.error)
                                    .message(R.string.dialog_archive_unsupported_encryption)
                                    .positiveButton(R.string.ok)
                                    .show()
                            }
                        }
                    } else {
                        processArchive(this)
                    }
                }.show()
        } catch (e: Exception) {
            // Only errors while building and showing the chooser are caught here. The selection
            // callbacks run later, outside this try.
            LogUtils.logError("Launcher : " + Log.getStackTraceString(e))
        }
    }

    @SuppressLint("CheckResult")
    fun showFileDialog() {
        if (!isAdded || isDetached) {
            // Bail if the fragment is not attached
            return
        }

        // A fresh entry is created so that fields from the last add cannot leak into this one.
        gameEntry = SimpleGameEntry()
        // An intent's entry left by an earlier, unfinished add must not prefill this pick.
        intentGameEntry = null

        MaterialDialog(requireContext()).cancelable(false)
            .message(R.string.exec_file_msg)
            .positiveButton(R.string.choose) { dialog ->
                dialog.dismiss()
                // If JoiPlay.joiFile is null, pressing Choose only closes the dialog. A result URI
                // without a path becomes File(""), which is still passed to FileChosenHandler.
                JoiPlay.joiFile?.let { joiFile ->
                    joiFile.onResult = { fileUri -> FileChosenHandler(this, dialog)(dialog, File(fileUri.path ?: "")) }
                    joiFile.pickFile()
                }
            }
            .negativeButton(R.string.cancel) {
            }.show()
    }

    /**
     * Shows a non-cancelable progress dialog and reads the archive on the IO dispatcher. Errors
     * are logged, and the dialog is closed on every outcome.
     */
    fun processArchive(fragment: LauncherFragment) {
        val addGameProgDialog =
            MaterialDialog(requireContext()).customView(R.layout.dialog_progress)
        val messageView =
            addGameProgDialog
                .getCustomView()
                .findViewById<MaterialTextView>(R.id.dialogProgressText)
        val progressIndicator =
            addGameProgDialog
                .getCustomView()
                .findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)

        addGameProgDialog.setCancelable(false)
        addGameProgDialog.show()

        // archivePath is read once here, so changes to it after this call do not affect the
        // running import.
        val archiveFile = File(archivePath)

        CoroutineScope(Dispatchers.IO).launch(
            CoroutineExceptionHandler { _, throwable ->
                fragment.runOnUi { addGameProgDialog.dismiss() }
                LogUtils.logError(Log.getStackTraceString(throwable))
            },
        ) {
            // The archive's file name is shown as the progress text, posted to the UI thread from
            // the IO worker.
            fragment.runOnUi { messageView.text = archiveFile.name }
            // Lists the entries, finds the engine, extracts and goes on with the title and icon steps.
            fragment.processArchiveBody(Ref.ObjectRef<MaterialDialog?>().also { it.element = addGameProgDialog }, progressIndicator, messageView)
        }.invokeOnCompletion { throwable ->
            fragment.runOnUi {
                // The progress dialog closes on both outcomes.
                addGameProgDialog.dismiss()
            }
        }
    }

    /**
     * Previews gameEntry.icon, or a tinted default icon when it is empty, and offers Choose, Next
     * and Cancel. Choose re-opens this dialog with the picked icon. Next either unpacks a Windows
     * executable or saves the game.
     */
    @SuppressLint("CheckResult")
    internal fun showIconDialog(
        fragment: LauncherFragment,
        context: Context,
    ) {
        if (!fragment.isAdded || fragment.isDetached) {
            // Bail if the fragment is not attached
            return
        }

        val iconDialog =
            MaterialDialog(fragment.requireContext()).customView(R.layout.dialog_addgame_icon)
        val iconImageView =
            iconDialog
                .getCustomView()
                .findViewById<ImageView>(R.id.dialog_addgame_icon_imageview)

        // Debug log of the icon value being previewed.
        Log.d("Launcher", "Icon: " + fragment.gameEntry.icon)

        // The same radius is applied to all four corners.
        val radius = fragment.cornerRadius
        if (fragment.gameEntry.icon.isNotEmpty()) {
            val iconFile = File(fragment.gameEntry.icon)
            // An existing file is loaded through a file URI. Any other value, such as a content
            // URI or a web URL, is passed to the loader as the string itself.
            val iconData = (if (iconFile.exists()) Uri.fromFile(iconFile) else fragment.gameEntry.icon).toString()
            iconImageView.load(iconData) {
                // Memory caching is off so that a new icon at the same path is loaded again
                // instead of being served from cache.
                memoryCachePolicy(CachePolicy.DISABLED)
                crossfade(false)
                transformations(RoundedCornersTransformation(radius, radius, radius, radius))
                scale(Scale.FILL)
                // A failed load falls back to the app's icon drawable.
                error(R.drawable.icon)
                listener(ImageRequestListener(fragment))
            }
        } else {
            iconImageView.load(Uri.parse("file:///android_asset/icon/iconwhite.png")) {
                memoryCachePolicy(CachePolicy.DISABLED)
                crossfade(false)
                error(R.drawable.icon)
                // Tint the default icon with the theme's secondary color
                val typedValue = TypedValue()
                // resolveRefs is true, so typedValue.data holds the final color value of the theme
                // attribute.
                context.theme.resolveAttribute(R.attr.youSecondaryColor, typedValue, true)
                transformations(
                    ColorTransformation(typedValue.data),
                    RoundedCornersTransformation(radius, radius, radius, radius),
                )
                scale(Scale.FILL)
            }
        }

        iconDialog.cancelable(false)
        // Each pick builds and shows a new icon dialog with the updated entry. If joiFile is null,
        // the flow simply ends after the dismiss.
        iconDialog.neutralButton(R.string.choose) { dialog ->
            dialog.dismiss()
            JoiPlay.joiFile?.let { joiFile ->
                joiFile.onResult = { iconUri ->
                    fragment.gameEntry.icon = iconUri.toString()
                    showIconDialog(fragment, context)
                }
                joiFile.pickFile()
            }
        }
        iconDialog.positiveButton(R.string.next) { dialog ->
            dialog.dismiss()
            // A Windows executable may hold the game packed inside it: it is unpacked first. A blank
            // title goes on to addGame, which refuses it.
            if (fragment.gameEntry.title.isNotBlank() && fragment.gameEntry.executable.endsWith(".exe", ignoreCase = true)) {
                // Rebuilds the executable as folder plus file name. For example, folder
                // "/sdcard/G" and executable "bin/Game.exe" give "/sdcard/G/Game.exe".
                fragment.gameEntry.executable = File(fragment.gameEntry.folder, File(fragment.gameEntry.executable).name).path
                // Returns the listener's result, which skips addGame, the intent reset and the
                // refresh below.
                return@positiveButton IconDialogProgressListener(fragment, context)(dialog)
            }
            // A null result means the game was not added. The message depends on why: a blank
            // title, or an unsupported game type.
            if (LauncherUtils.addGame(context, fragment.gameEntry) == null) {
                LauncherUtils.showMessage(
                    context,
                    fragment.view,
                    if (fragment.gameEntry.title.isBlank()) R.string.name_or_file_empty else R.string.joiaddgameview_gametype_not_supported,
                )
            }
            // Added or refused, the next title dialog does not prefill from this intent's executable.
            fragment.intentGameEntry = null
            // The list is reloaded whether or not the add succeeded.
            fragment.refreshGameList()
        }
        iconDialog.negativeButton(R.string.cancel) { dialog ->
            dialog.dismiss()
            // Cancelling also ends the intent flow, so the next title dialog starts empty.
            fragment.intentGameEntry = null
        }
        iconDialog.show()
    }

    /**
     * Saves the animation setting on the IO dispatcher and rebuilds the layout with the saved mode
     * and an explicit animate flag of !disable.
     */
    fun disableAnimations(disable: Boolean) {
        if (!isAdded) {
            // Bail if the fragment is not attached
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            saveLayoutAnimationSetting(disable)
        }

        // valueOf is not guarded here, so a stored name that matches no constant throws.
        val laySetting =
            LayoutMode.valueOf(
                JoiPlay.getSettings().app.getString(
                    "layoutMode",
                    LayoutMode.GridSmall.toString(),
                ),
            )

        refreshLayout(laySetting, !disable)
    }

    /**
     * A null mode falls back to the saved "layoutMode" setting, and a null animate falls back to
     * the saved "layoutAnimations" setting, which defaults to true.
     */
    fun refreshLayout(
        mode: LayoutMode?,
        animate: Boolean?,
    ) {
        if (!isAdded) {
            // Bail if the fragment is not attached
            return
        }

        val finalMode =
            mode
                ?: LayoutMode.valueOf(
                    JoiPlay.getSettings().app.getString(
                        "layoutMode",
                        LayoutMode.GridSmall.toString(),
                    ),
                )

        var animationsEnabled: Boolean =
            animate ?: JoiPlay.getSettings().app.getBoolean("layoutAnimations", true)

        // Debug log of the resolved animation flag.
        Log.d("Animations", animationsEnabled.toString())

        // Set before the adapter is re-attached below, so every bind sees the new mode.
        adapter.layoutMode = finalMode

        when (finalMode) {
            LayoutMode.GridSmall, LayoutMode.GridLarge -> {
                // The item width in pixels from the dimension below. If the lookup fails it stays 0.
                var itemWidth = 0
                // GridSmall uses the _52sdp dimension and GridLarge uses _128sdp, both looked up
                // by field name like cornerRadius.
                val dimenName = if (finalMode == LayoutMode.GridSmall) "_52sdp" else "_128sdp"

                // Only an explicit true installs the layout animation. A null animate that
                // resolves to true from settings reaches only adapter.animationsEnabled.
                if (animate == true) {
                    gListView.layoutAnimation =
                        AnimationUtils.loadLayoutAnimation(
                            requireContext(),
                            R.anim.layout_scale_up,
                        )
                } else {
                    gListView.clearAnimation()
                }

                try {
                    val field = R.dimen::class.java.getDeclaredField(dimenName)
                    val dimenId = field.getInt(field)
                    itemWidth = JoiPlay.appContext!!.resources.getDimension(dimenId).roundToInt()
                } catch (_: Exception) {
                }

                // The item width is passed in pixels and is 0 when the lookup failed.
                val gridListManager = GridListManager(requireActivity(), gListView, itemWidth)
                gridListManager.orientation = RecyclerView.VERTICAL
                gListView.layoutManager = gridListManager
            }

            LayoutMode.List -> {
                if (animate == true) {
                    gListView.layoutAnimation =
                        AnimationUtils.loadLayoutAnimation(
                            requireContext(),
                            R.anim.layout_slide_in,
                        )
                } else {
                    gListView.clearAnimation()
                }
                gListView.layoutManager =
                    LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            }
        }
        // Set before the adapter is attached, so the new flag applies to every bind below.
        adapter.animationsEnabled = animationsEnabled
        // Detaching and re-attaching the adapter drops the current item views, so every item is
        // bound again under the new layout and animation setting.
        gListView.adapter = null
        gListView.adapter = adapter
        // The resolved mode is persisted, so a mode passed in becomes the default for later null
        // calls.
        CoroutineScope(Dispatchers.IO).launch {
            saveLayoutModeTask(finalMode)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rebuilds the layout manager and rebinds the items for the new screen configuration.
        refreshLayout(null, null)
    }

    /**
     * Builds the search, type and sort controls. Filter hands them to the companion applyFilter;
     * Clear resets type, text and sort and re-sorts through SortListRefreshTask.
     */
    @SuppressLint("CheckResult")
    fun showFilterDialog() {
        val filterDialog = MaterialDialog(requireContext()).customView(R.layout.dialog_filter)
        val customView = filterDialog.getCustomView()

        val filterButton = customView.findViewById<MaterialButton>(R.id.dialog_filter_filter_button)
        val clearButton = customView.findViewById<MaterialButton>(R.id.dialog_filter_clear_button)
        val sortingButton =
            customView.findViewById<MaterialButton>(R.id.dialog_filter_sorting_button)
        val typeButton =
            customView.findViewById<MaterialButton>(R.id.dialog_filter_type_button)
        val sortingCheckBox = customView.findViewById<MaterialCheckBox>(R.id.dialog_filter_sorting_checkbox)
        val searchInput = customView.findViewById<TextInputLayout>(R.id.dialog_filter_search_textinput)

        val progress =
            MaterialDialog(requireContext()).customView(R.layout.dialog_progress)
        val messageView =
            progress
                .getCustomView()
                .findViewById<MaterialTextView>(R.id.dialogProgressText)
        // The progress dialog shows only its bar, with no text.
        messageView.visibility = View.GONE

        // add adapter to the text completion of the search input
        val titleAdapter =
            ArrayAdapter(
                requireContext(),
                R.layout.autocomplete_list_item,
                adapter.games.toList().map { it.title },
            )
        // The safe cast skips completion when the layout's edit text is not an
        // AutoCompleteTextView.
        val textView = searchInput.editText as? AutoCompleteTextView
        textView?.setAdapter(titleAdapter)

        val type = resources.getStringArray(R.array.types)

        // Button label: 0 selected shows the "all" string, 1 selected shows that label, and 3
        // selected shows x_selected formatted with 3. The trailing Unit gives the lambda the () ->
        // Unit type the type dialog expects.
        val setTypeBtnText =
            {
                typeButton.text =
                    when (selectedTypes.size) {
                        0 -> resources.getString(R.string.all)
                        1 -> selectedTypes[0]
                        else ->
                            resources.getString(
                                R.string.x_selected,
                                selectedTypes.size,
                            )
                    }
                Unit
            }

        setTypeBtnText()

        typeButton.setOnClickListener {
            // The label updater is passed along, so the type dialog's handlers receive it.
            showTypeFilterDialog(this, type, setTypeBtnText)
        }

        val sort =
            filterDialog.context.resources.getStringArray(R.array.sort_list)
                .toList()

        // Set default sort field
        val sortDefault = JoiPlay.getSettings().app.getString("sort", sort[0])

        sortingButton.text = sortDefault
        sortKey = sortDefault

        sortingButton.setOnClickListener {
            // The sort dialog's initial selection is always the value read when this dialog
            // opened, even after a new sort was picked.
            showSortDialog(this, sort, sortDefault, sortingButton)
        }

        clearButton.setOnClickListener {
            filterDialog.dismiss()
            selectedTypes.clear()
            currentFilter = ""
            sortingButton.text = sort[0]
            // Clearing also writes the first sort option to the saved settings.
            JoiPlay.getSettings().app.putString("sort", sort[0])
            sortKey = sort[0]
            SortListRefreshTask(this, sort, sortingButton, progress).run()
            adapter.updateEmptyState()
        }
        filterButton.setOnClickListener {
            LauncherFragment.applyFilter(
                filterDialog,
                Ref.ObjectRef<MaterialDialog>().also { it.element = progress },
                sortingCheckBox,
                this,
                searchInput,
            )
        }
        filterDialog.show()
    }

    /**
     * Builds the dialog that collects title and version for a game added from a picked folder.
     * filePath carries the icon URI string, or "" when the icon step was skipped.
     */
    @SuppressLint("CheckResult")
    private fun showAddGameDialogScoped(
        fragment: LauncherFragment,
        sourceUri: Uri,
        destFile: File,
        filePath: String,
    ) {
        fragment.addGameScopedDialog =
            MaterialDialog(requireContext()).customView(R.layout.dialog_addgame_scoped)

        val progress =
            MaterialDialog(requireContext()).cancelable(
                false,
            ).customView(R.layout.dialog_progress)
        val progressIndicator =
            progress
                .getCustomView()
                .findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)

        val progressMessage =
            progress
                .getCustomView()
                .findViewById<TextView>(R.id.dialogProgressText)

        val addGameScopedCustomView = fragment.addGameScopedDialog.getCustomView()

        val addgameTitleLay =
            addGameScopedCustomView.findViewById<TextInputLayout>(
                R.id.joiAddGameScopedViewTitleLay,
            )
        val addgameVersionLay =
            addGameScopedCustomView.findViewById<TextInputLayout>(
                R.id.joiAddGameScopedViewVersionLay,
            )

        val addgameAddGameButton =
            addGameScopedCustomView.findViewById<Button>(
                R.id.joiAddGameScopedViewAddGameButton,
            )

        currentFilter = ""

        // Title completion and version lookup are set up only when the "contentFilter" setting is
        // false. GameDB is read synchronously on the calling thread here.
        if (!JoiPlay.getSettings().app.getBoolean("contentFilter", false)) {
            var entries = GameDB.getEntries(requireContext())

            // This local adapter shadows the fragment's adapter field within this block.
            val adapter =
                ArrayAdapter(
                    requireContext(),
                    R.layout.autocomplete_list_item,
                    entries.map {
                        it.title
                    },
                )

            (addgameTitleLay.editText as? AutoCompleteTextView)?.setAdapter(adapter)

            // The watcher gets the version field and the database entries.
            addgameTitleLay.editText?.addTextChangedListener(
                GameSearchTextWatcher(addgameVersionLay, fragment, entries),
            )
        }

        progressMessage.text = resources.getString(R.string.copying_game_files)

        // Copying and saving start from this button, which receives the fields, the progress
        // dialog, the destination, the source URI and the icon path.
        addgameAddGameButton.setOnClickListener(
            AddGameClickListener(
                addgameTitleLay,
                addgameVersionLay,
                fragment,
                progress,
                destFile,
                sourceUri,
                filePath,
            ),
        )

        // Clears any error text left on the title and version fields when the dialog closes.
        fragment.addGameScopedDialog.onDismiss {
            addgameTitleLay.error = null
            addgameVersionLay.error = null
        }
        fragment.addGameScopedDialog.cancelable(false)
        fragment.addGameScopedDialog.show()
    }

    @SuppressLint("CheckResult")
    fun showIconSelectionDialog(
        context: Context,
        sourceUri: Uri,
        destFile: File,
    ) {
        // Asks for an optional icon before the scoped add dialog. Either branch ends in
        // showAddGameDialogScoped, with the picked icon URI or with "".
        val iconSelectionDialog =
            MaterialDialog(context)
        // noAutoDismiss keeps the dialog open after Choose. It closes only when a pick result
        // arrives, so a failed or missing pick leaves it on screen.
        iconSelectionDialog.noAutoDismiss()
        iconSelectionDialog.message(R.string.select_game_icon)
        iconSelectionDialog.positiveButton(R.string.choose) { iconDialog ->
            val joiFile = JoiPlay.joiFile
            if (joiFile != null) {
                joiFile.onResult = { iconUri ->
                    iconDialog.dismiss()
                    showAddGameDialogScoped(this, sourceUri, destFile, iconUri.toString())
                }
            }
            // If pickFile throws, an error dialog is shown and the icon dialog stays open for
            // another try.
            if (joiFile != null) {
                try {
                    joiFile.pickFile()
                } catch (e: Exception) {
                    val errorDialog = MaterialDialog(requireContext())
                    errorDialog.message(R.string.error)
                        .positiveButton(R.string.ok) {
                            errorDialog.dismiss()
                        }
                    errorDialog.show()
                }
            }
        }
        iconSelectionDialog.negativeButton(R.string.skip) {
            it.dismiss()
            showAddGameDialogScoped(this, sourceUri, destFile, "")
        }
        iconSelectionDialog.cancelable(false)
        iconSelectionDialog.show()
    }

    /**
     * Shows the title step of the add flow. When an intent entry exists, it first copies that
     * entry's folder, executable, title and version into a fresh gameEntry.
     */
    @SuppressLint("CheckResult")
    internal fun showTitleDialog(context: Context) {
        if (!isAdded || isDetached) {
            // Bail if the fragment is not attached
            return
        }

        if (intentGameEntry != null) {
            Log.d("SimpleGameEntry", "intentGameEntry not null")
            gameEntry = SimpleGameEntry()

            gameEntry.folder = intentGameEntry!!.folder
            gameEntry.executable = intentGameEntry!!.executable
            gameEntry.title = intentGameEntry!!.title
            gameEntry.version = intentGameEntry!!.version
            // The icon is searched for from folder plus executable. No match, or any exception,
            // leaves the icon empty.
            gameEntry.icon =
                try {
                    FileUtils.findGameIcon(
                        File("${intentGameEntry!!.folder}/${intentGameEntry!!.executable}"),
                    )?.absolutePath ?: ""
                } catch (e: Exception) {
                    ""
                }
        }

        // A Google build uses a different layout, and the text field is looked up by that layout's
        // id below.
        val titleDialog =
            MaterialDialog(requireContext()).customView(
                if (LauncherUtils.isGoogleBuild()) {
                    R.layout.dialog_addgame_title_google
                } else {
                    R.layout.dialog_addgame_title
                },
            )

        val gameTitleLay =
            titleDialog
                .getCustomView()
                .findViewById<TextInputLayout>(
                    if (LauncherUtils.isGoogleBuild()) {
                        R.id.dialog_addgame_title_textinput_google
                    } else {
                        R.id.dialog_addgame_title_textinput
                    },
                )

        // Prefills the field with the title already in gameEntry, which is empty for a fresh
        // entry.
        gameTitleLay.editText?.text?.append(gameEntry.title)

        // add adapter to the text completion of the title
        if (!LauncherUtils.isGoogleBuild()) {
            // Suggestions come from gameTitles as it stands when the dialog opens.
            val adapter = ArrayAdapter(requireContext(), R.layout.autocomplete_list_item, gameTitles)
            val textView = gameTitleLay.editText as? AutoCompleteTextView
            textView?.setAdapter(adapter)
            gameTitleLay.editText?.addTextChangedListener(GameTitleWatcher(this))
        } else {
            gameTitleLay.editText?.addTextChangedListener(
                GameSearchWatcher(this),
            )
        }

        // noAutoDismiss lets the button handlers decide when the dialog closes.
        titleDialog.noAutoDismiss()
        titleDialog.cancelable(false)
        titleDialog.positiveButton(R.string.next) {
            // The raw text is stored, even when blank. The icon dialog's Next handles a blank
            // title.
            gameEntry.title = gameTitleLay.editText?.text?.toString() ?: ""
            titleDialog.dismiss()
            showIconDialog(this, context)
        }
        titleDialog.negativeButton(R.string.cancel) {
            titleDialog.dismiss()
        }
        titleDialog.show()
    }

    /**
     * Turns the stored labels into their positions in the types array, so the multi-choice list
     * opens with them ticked.
     */
    private fun showTypeFilterDialog(
        fragment: LauncherFragment,
        typeArray: Array<String>,
        setTypeBtnText: () -> Unit,
    ) {
        val currentSelection =
            fragment.selectedTypes.map {
                typeArray.indexOf(it)
            }

        MaterialDialog(fragment.requireContext())
            .listItemsMultiChoice(
                R.array.types,
                initialSelection = currentSelection.toIntArray(),
                selection = SortTypeSelectionHandler(fragment, setTypeBtnText),
            )
            .positiveButton(R.string.ok)
            .negativeButton(R.string.clear, click = ClearTypeFilterHandler(fragment, setTypeBtnText))
            .show()
    }

    /**
     * Opens a single-choice list preselected at the position of currentSort in sortList.
     * SortKeySelectionHandler receives the fragment and the button.
     */
    internal fun showSortDialog(
        fragment: LauncherFragment,
        sortList: List<String>,
        currentSort: String,
        sortingButton: MaterialButton,
    ) {
        MaterialDialog(fragment.requireContext())
            .listItemsSingleChoice(
                R.array.sort_list,
                initialSelection = sortList.indexOf(currentSort),
                selection = SortKeySelectionHandler(fragment, sortingButton),
            ).positiveButton(R.string.ok)
            .show()
    }

    /**
     * Reloads every game from storage and keeps those matching both the search text and the
     * selected types. It then sorts by sortKey, optionally reverses, and closes the progress
     * dialog, all on the main dispatcher.
     */
    private fun applyFilter(
        filterDialog: MaterialDialog,
        progressDialog: MaterialDialog,
        sortingCheckBox: MaterialCheckBox,
        fragment: LauncherFragment,
        searchInput: TextInputLayout,
    ) {
        filterDialog.dismiss()
        progressDialog.cancelable(false)
        progressDialog.show()
        CoroutineScope(Dispatchers.Main).launch(
            CoroutineExceptionHandler { _, throwable ->
                progressDialog.dismiss()
                LogUtils.logError(Log.getStackTraceString(throwable))
            },
        ) {
            fragment.currentFilter = searchInput.editText?.text?.toString() ?: ""
            // The selected type labels as the type ids games are saved with.
            val typeIds = typeIdsByLabel(fragment.requireContext())
            val checkTypes = fragment.selectedTypes.map { typeIds[it] }
            val filtered =
                LauncherUtils.loadGames().filter {
                    // An empty search string matches every title, because `contains("")` is always
                    // true. With no type selected, every type is kept.
                    it.title.contains(fragment.currentFilter, ignoreCase = true) &&
                        (checkTypes.isEmpty() || it.type in checkTypes)
                }
            fragment.games.clear()
            fragment.games.addAll(filtered)
            // The adapter sorts the games list in place, so the reverse below applies to the
            // already sorted order.
            fragment.adapter.sortBy(fragment.requireContext(), fragment.sortKey)
            // A checked box reverses the sorted order.
            if (sortingCheckBox.isChecked) fragment.games.reverse()
            fragment.adapter.notifyDataSetChanged()
            progressDialog.dismiss()
        }
    }

    /**
     * Lists folders, zip files and the files PackageInstallFilter accepts, then starts
     * InstallerActivity with the chosen file's URI as its data.
     */
    @SuppressLint("CheckResult")
    @OptIn(ExperimentalStdlibApi::class)
    fun showPackageInstallDialog() {
        try {
            val packageFilter: (File) -> Boolean = {
                it.isDirectory || it.extension.lowercase() == "zip"
                    || PackageInstallFilter(it)
            }
            MaterialDialog(requireContext()).title(R.string.chose_file)
                .negativeButton(R.string.cancel) {
                }
                .positiveButton(R.string.choose)
                .fileChooser(
                    requireContext(),
                    File(
                        JoiPlay.getSettings().app.getString(
                            "defFolder",
                            Environment.getExternalStorageDirectory().absolutePath,
                        ),
                    ),
                    packageFilter,
                ) { _, file ->
                    val intent = Intent(requireContext(), InstallerActivity::class.java)
                    intent.data = file.toUri()
                    startActivity(intent)
                }.show()
        } catch (e: Exception) {
            LogUtils.logError("Launcher : " + Log.getStackTraceString(e))
        }
    }

    /**
     * Lists folders and .rga files. The chosen file is opened with zip4j's ZipFile and passed,
     * together with the list view and the games list, to LauncherUtils.importRGA.
     */
    @OptIn(ExperimentalStdlibApi::class)
    @SuppressLint("CheckResult")
    fun showImportRGADialog() {
        try {
            val rgaFilter: (File) -> Boolean = {
                it.isDirectory || it.extension.lowercase() == "rga"
            }
            MaterialDialog(requireContext()).title(R.string.chose_file)
                .negativeButton(R.string.cancel) {
                }
                .positiveButton(R.string.choose)
                .fileChooser(
                    requireContext(),
                    File(
                        JoiPlay.getSettings().app.getString(
                            "defFolder",
                            Environment.getExternalStorageDirectory().absolutePath,
                        ),
                    ),
                    rgaFilter,
                ) { _, file ->
                    LauncherUtils.importRGA(
                        requireContext(),
                        gListView,
                        games,
                        ZipFile(file),
                    )
                }.show()
        } catch (e: Exception) {
            LogUtils.logError("Launcher : " + Log.getStackTraceString(e))
        }
    }

    /**
     * Posts refreshLayout to the main looper so it runs after the current message. refreshLayout
     * checks isAdded again when it runs.
     */
    fun postRefresh() {
        if (!isAdded) {
            // Bail if the fragment is not attached
            return
        }

        android.os.Handler(android.os.Looper.getMainLooper()).post {
            refreshLayout(null, null)
        }
    }

    /**
     * Validates the title and the picked file, then creates the game on the IO dispatcher behind a
     * progress dialog. Afterwards it clears the version field and reloads the list if a package
     * file was created.
     */
    @SuppressLint("CheckResult")
    internal fun submitAddGame(
        fragment: LauncherFragment,
        gameVersionLay: TextInputLayout,
        progDialog: MaterialDialog,
    ) {
        val gameTitle = fragment.gameTitleLay.editText?.editableText?.toString() ?: ""
        val gameVersion = gameVersionLay.editText?.editableText?.toString() ?: ""
        // `or` evaluates both sides, so gameFile must already be assigned even when the title is
        // blank.
        if (gameTitle.isBlank() or fragment.gameFile.isBlank()) {
            LauncherUtils.showSnackbar(
                fragment.requireContext(),
                fragment.addGameDialog.view,
                R.string.name_or_file_empty,
            )
        } else {
            val gameFileObj = File(fragment.gameFile)
            // An Electron-style layout is detected by a resources/app folder next to the file. For
            // example, /g/Game.exe with an existing /g/resources/app gives folder /g/resources/app
            // and executable Game.exe.
            val gameFolder =
                if (File(gameFileObj.parent + "/resources/app").exists()) {
                    gameFileObj.parent + "/resources/app"
                } else {
                    gameFileObj.parent
                }
            val gameExecutable = gameFileObj.name
            // Written by the coroutine and read in its completion handler. They stay null and ""
            // when creation fails.
            var packageFile: File? = null
            var packageName = ""

            fragment.addGameDialog.dismiss()
            progDialog.show()

            CoroutineScope(Dispatchers.IO).launch(
                CoroutineExceptionHandler { _, throwable ->
                    fragment.runOnUi { progDialog.dismiss() }
                    LogUtils.logError(Log.getStackTraceString(throwable))
                },
            ) {
                packageFile =
                    LauncherUtils.createGame(
                        fragment.requireContext(),
                        gameTitle,
                        gameVersion,
                        gameFolder,
                        gameExecutable,
                    )
                packageName = packageFile?.name ?: ""
            }.invokeOnCompletion {
                // Runs after both success and failure. After a failure, packageFile is still null,
                // so the list is not reloaded.
                fragment.runOnUi {
                    progDialog.dismiss()
                    gameVersionLay.editText?.text?.clear()
                    if (packageFile != null) {
                        Log.d("Launcher", "Added $packageName")
                        fragment.refreshGameList()
                    }
                }
            }
        }
    }

    /** Icon path or URL chosen in the add-game dialog. */
    internal var gameIcon: String? = null

    /**
     * Runnable form of runOnUi, so the same detached-fragment rule applies.
     */
    fun runOnMainThread(action: Runnable) = runOnUi { action.run() }

    /**
     * Shortcut forms that pass this fragment to the two-argument versions.
     */
    internal fun showIconDialog(context: Context) = showIconDialog(this, context)

    internal fun processArchive() = processArchive(this)

    internal fun showAddGameDialog(sourceUri: Uri, destFile: File, filePath: String) =
        showAddGameDialogScoped(this, sourceUri, destFile, filePath)

    /** Copies the picked folder into [folder], then detects the type and saves the game (see [AddGameCopyCoroutine]). */
    internal suspend fun importScopedGame(
        folder: File,
        sourceUri: Uri,
        gameType: Ref.ObjectRef<String>,
        progDialog: MaterialDialog,
        title: String,
        icon: String,
        version: String,
        rgssaFile: Ref.ObjectRef<File?>,
    ) = AddGameCopyCoroutine(folder, sourceUri, gameType, this, progDialog, title, icon, version, rgssaFile).execute()
}
