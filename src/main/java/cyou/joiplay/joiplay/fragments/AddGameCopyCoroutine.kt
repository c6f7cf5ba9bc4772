package cyou.joiplay.joiplay.fragments

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * Copies selected game files (from source URI) into a local folder; on failure dismisses the dialog and shows an error.
 * Then runs game type detection and, if a type was found, runs the final processing (saveScopedGame).
 *
 * @property folder the folder to which the game files are copied
 * @property sourceUri the URI of the source files to copy
 * @property gameType holder for the detected game type
 * @property fragment the fragment hosting dialogs and adapter state
 * @property progDialog the progress dialog shown during the operation
 * @property gameTitle the title of the game
 * @property icon the icon path associated with the game
 * @property gameVersion the version string of the game
 * @property rgssaFile holder for the RGSSA archive file reference
 */
class AddGameCopyCoroutine(
    private val folder: File,
    private val sourceUri: Uri,
    private val gameType: Ref.ObjectRef<String>,
    private val fragment: LauncherFragment,
    private val progDialog: MaterialDialog,
    private val gameTitle: String,
    private val icon: String,
    private val gameVersion: String,
    private val rgssaFile: Ref.ObjectRef<File?>
) {
    /**
     * Runs on the caller's coroutine context; only the final step is moved to Dispatchers.IO
     * below.
     */
    suspend fun execute() {
        if (!folder.exists())
            folder.mkdirs()
        try {
            val time = System.currentTimeMillis()
            // API 26 and up use copyDocumentTree, 24 and 25 the legacy tree copy, and older
            // versions copy straight from the URI. If JoiPlay.joiFile is null no copy runs and no
            // exception is thrown, so detection still proceeds.
            if (sourceUri.scheme == "file") {
                // A folder already on disk (an extracted archive) is copied only when it is not
                // the target itself.
                val source = File(sourceUri.path ?: "")
                if (source.canonicalPath != folder.canonicalPath) FileUtils.copyDirectory(source, folder)
            } else if (Build.VERSION.SDK_INT > 25) {
                JoiPlay.joiFile?.copyDocumentTree(sourceUri, folder)
            } else if (Build.VERSION.SDK_INT > 23) {
                JoiPlay.joiFile?.copyDocumentTreeLegacy(sourceUri, folder)
            } else {
                JoiPlay.joiFile?.copyFromUri(sourceUri, folder)
            }
            // Integer division truncates, so 2500 ms logs as 2 seconds.
            Log.d("JoiFile", "Copying took ${((System.currentTimeMillis() - time) / 1000)} seconds")
        } catch (e: Exception) {
            Log.d("JoiFile", "Could not copy files\n${Log.getStackTraceString(e)}")
            try {
                // Removes a partly copied folder. Errors while deleting are ignored so the failure
                // message is still shown.
                FileUtils.deleteDirectory(folder)
            } catch (_: Exception) {
            }
            // Dialogs must be touched on the main thread.
            Handler(Looper.getMainLooper()).post {
                showCopyFailureMessage(progDialog, fragment)
            }
            // Stops here so type detection never runs on a failed copy.
            return
        }

        // The result goes into the shared holder, which saveScopedGame and
        // AddGameRefreshCallback read later.
        gameType.element = FileUtils.findGameTypeAsync(folder, File(folder.absolutePath + "/Game.exe"))
        // A folder without Game.exe that starts from index.html is typed from that page.
        if (gameType.element.isBlank() && File(folder, "index.html").exists()) gameType.element = FileUtils.findGameTypeAsync(folder, File(folder, "index.html"))

        // A blank type means unsupported, and the finish step is skipped.
        if (gameType.element.isBlank()) {
            // The copy of a folder that is not a game is not kept.
            FileUtils.deleteDirectory(folder)
            fragment.requireActivity().runOnUiThread {
                showUnsupportedTypeMessage(progDialog, fragment)
            }
            return
        }

        // execute suspends until the finish step has completed.
        withContext(Dispatchers.IO) {
            saveScopedGame(
                folder,
                gameTitle,
                fragment,
                icon,
                gameVersion,
                gameType,
                rgssaFile
            )
        }
    }

    internal companion object {
        fun showUnsupportedTypeMessage(progDialog: MaterialDialog, fragment: LauncherFragment) {
            progDialog.dismiss()
            // requireContext and requireView throw if the fragment is no longer attached.
            LauncherUtils.showMessage(
                fragment.requireContext(),
                fragment.requireView(),
                R.string.joiaddgameview_gametype_not_supported
            )
        }

        fun showCopyFailureMessage(progDialog: MaterialDialog, fragment: LauncherFragment) {
            // The progress dialog may already be dismissed, and that must not block the error
            // dialog.
            try {
                progDialog.dismiss()
            } catch (_: Exception) {
                Log.d("JoiPlay", "Dialog is already dismissed.")
            }
            val dialog = MaterialDialog(fragment.requireContext()).apply {
                message(R.string.could_not_copy_files)
                positiveButton(R.string.ok) { it.dismiss() }
            }
            dialog.show()
        }
    }
}
