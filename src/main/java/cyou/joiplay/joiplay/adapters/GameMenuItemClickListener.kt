/*
 * Routes a pick from one game's popup menu to the matching action and builds the dialogs that
 * several of those actions need. onItemClick reads the picked item's string-resource title, runs
 * the matching branch and then dismisses the popup, so work launched in coroutines keeps running
 * after the menu has closed. Actions that change the game's files first call
 * LauncherUtils.isOnPrimaryStorage and show an explanatory dialog when it returns false or throws.
 * The dialog builders read the constructor's game and pass mutable Ref holders, the adapter and
 * the view holder to separate listener classes that carry out edits, deletions, exports and option
 * changes.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.net.toUri
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.FileFilter
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.FileManagerActivity
import cyou.joiplay.joiplay.activities.PluginEditorActivity
import cyou.joiplay.joiplay.activities.TranslatorActivity
import cyou.joiplay.joiplay.models.GameMenuItem
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.options.CheckedChangeListener
import cyou.joiplay.joiplay.options.EngineOptionLists
import cyou.joiplay.joiplay.options.FileChooserClickListener
import cyou.joiplay.joiplay.options.ListChoiceClickListener
import cyou.joiplay.joiplay.options.Options
import cyou.joiplay.joiplay.utilities.GameConstants
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.getString
import cyou.joiplay.joiplay.utilities.valueOrDefault
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ui.ColorTransformation
import java.io.File

/**
 * Handles a pick from one game's popup menu; game, viewHolder and popupWindow all belong to that
 * same game row.
 */
class GameMenuItemClickListener(
        private val game: Game,
        private val menuItems: ArrayList<GameMenuItem>,
        private val adapter: GameListAdapter,
        private val viewHolder: GameListAdapter.GameViewHolder,
        private val popupWindow: ListPopupWindow) : AdapterView.OnItemClickListener {
    /**
     * Dispatches on the title resource id rather than on the position, so the menu order does not
     * matter here. A title that matches no branch does nothing except close the popup.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Computed once per click, even for actions that never read it. Any exception from the
        // storage check counts as false, which blocks every file-changing action below.
        val isSdcardSupported = try {
            LauncherUtils.isOnPrimaryStorage(File(game.folder))
        } catch (ignored: Exception) {
            false
        }
        when (menuItems[position].title) {
            R.string.about -> {
                showAbout(viewHolder)
            }
            R.string.create_shortcut -> {
                // A new main-thread scope lets this non-suspending listener call the suspend
                // shortcut flow. Nothing keeps a reference to the job.
                CoroutineScope(Dispatchers.Main).launch {
                    showMenuCreateShortcut(view, game)
                }
            }
            R.string.decrypt -> {
                if (isSdcardSupported) {
                    // Only the listed engine types have a decrypt path here. Any other type
                    // reaches the empty branch, and the click only closes the menu.
                    when (game.type) {
                        "rpgmmv", "rpgmmz" -> {
                            // Non-cancelable, so the user cannot dismiss it while decryption runs.
                            // The completion handler receives it together with the result box.
                            val dialog = MaterialDialog(view.context).show {
                                title(R.string.decrypt)
                                message(R.string.decrypting)
                                cancelable(false)
                            }
                            // The same box object is passed to the coroutine body and to the
                            // completion handler, so a value written during the job can be read
                            // after the job ends.
                            val decrypted = Ref.BooleanRef()
                            // Runs in the application-wide JoiPlay.scope rather than a fresh
                            // scope. invokeOnCompletion fires whether the job finishes normally,
                            // fails or is cancelled, so the finish step runs in each case.
                            JoiPlay.scope.launch(Dispatchers.Main) {
                                showMenuDecryptAsync(decrypted, game)
                            }.invokeOnCompletion {
                                showMenuDecryptFinished(dialog, decrypted, view)
                            }
                        }
                        "rpgmxp", "rpgmvx", "rpgmvxace", "mkxp-z" -> {
                            // Uses the same box pattern for the archive-based engines. The element
                            // stays null unless the unpack step assigns a file, and the finish
                            // step reads it afterwards.
                            val outputFile = Ref.ObjectRef<File>()
                            // Unlike the MV/MZ branch, this runs on IO in a throwaway scope and
                            // shows no progress dialog first.
                            CoroutineScope(Dispatchers.IO).launch {
                                showMenuUnpackAsync(outputFile, game)
                            }.invokeOnCompletion {
                                showMenuUnpackFinished(outputFile, view)
                            }
                        }
                        else -> {}
                    }
                } else {
                    showSdcardNotSupported(view)
                }
            }
            R.string.edit -> {
                showEditDialog(viewHolder)
            }
            R.string.export -> {
                showExportDialog(viewHolder)
            }
            R.string.delete -> {
                showDeleteDialog(viewHolder)
            }
            R.string.open_game_folder -> {
                try {
                    // Offers the folder path as a view intent typed resource/folder to any app
                    // that handles that type. The NEW_TASK and MULTIPLE_TASK flags start it as a
                    // separate task.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(game.folder.toUri(), "resource/folder");
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    view.context.startActivity(intent)
                } catch (e: Exception) {
                    // With no file-manager app the folder opens in the app's own file manager.
                    try {
                        view.context.startActivity(Intent(view.context, FileManagerActivity::class.java).putExtra("gameFolder", game.folder))
                    } catch (e: Exception) {
                        // Reached only when both the external view intent and the in-app file
                        // manager fail to start.
                        MaterialDialog(view.context).show {
                            title(R.string.error)
                            message(R.string.intent_failure_msg)
                            positiveButton(R.string.ok)
                        }
                    }
                }
            }
            R.string.game_menu_settings_title -> {
                showSettings(view)
            }
            R.string.edit_plugins -> {
                if (isSdcardSupported) {
                    // The plugin editor receives only the folder path, not the whole game.
                    val intent = Intent(view.context, PluginEditorActivity::class.java)
                    intent.putExtra("gameFolder", game.folder)
                    view.context.startActivity(intent)
                } else {
                    showSdcardNotSupported(view)
                }
            }
            R.string.game_menu_translate_title -> {
                val intent = Intent(view.context, TranslatorActivity::class.java)
                // The whole Game is serialized to a JSON string with kotlinx.serialization, so the
                // translator activity receives every field in one extra.
                intent.putExtra("game", Json.encodeToString(game))
                view.context.startActivity(intent)
            }
            R.string.optimize_maps -> {
                if (isSdcardSupported) {
                    CoroutineScope(Dispatchers.IO).launch {
                        showMenuOptimizeMaps(view, game)
                    }
                } else {
                    showSdcardNotSupported(view)
                }
            }
            R.string.patch -> {
                if (isSdcardSupported) {
                    // Patching goes through the adapter, with this row's view holder and game.
                    adapter.patch(viewHolder, game)
                } else {
                    showSdcardNotSupported(view)
                }
            }
            R.string.unpack_archives -> {
                if (isSdcardSupported) {
                    // The exception handler is part of the launch context. An uncaught failure
                    // while unpacking therefore goes to GameListAdapter.UnpackExceptionHandler
                    // with this view. The optimize and unpack/repack branches launch without such
                    // a handler.
                    CoroutineScope(Dispatchers.IO).launch(GameListAdapter.UnpackExceptionHandler(view)) {
                        showMenuUnpackArchives(view, game)
                    }
                } else {
                    showSdcardNotSupported(view)
                }
            }
            R.string.unpack_repack_scripts -> {
                if (isSdcardSupported) {
                    CoroutineScope(Dispatchers.IO).launch {
                        showMenuUnpackRepack(view, game)
                    }
                } else {
                    showSdcardNotSupported(view)
                }
            }
            R.string.decompile_scripts -> {
                if (isSdcardSupported) {
                    CoroutineScope(Dispatchers.IO).launch(GameListAdapter.DecompileExceptionHandler(view)) {
                        showMenuDecompile(view, game)
                    }
                } else {
                    showSdcardNotSupported(view)
                }
            }
        }
        // Runs after dispatch returns. The coroutines launched above are not tied to the popup and
        // are unaffected.
        popupWindow.dismiss()
    }

    /**
     * Shared by every gated action when the storage check fails.
     */
    private fun showSdcardNotSupported(view: View) {
        MaterialDialog(view.context).show {
            message(R.string.sdcard_not_supported)
            positiveButton(R.string.ok)
        }
    }

    /**
     * Builds the about dialog from the game's fields. The icon comes from one of three sources
     * chosen by the icon string, and the engine label comes from a fixed type-to-name table.
     */
    private fun showAbout(viewHolder: GameListAdapter.GameViewHolder) {
        val context = viewHolder.itemView.context

        val dialog = MaterialDialog(context)
                .customView(R.layout.dialog_game_about)

        val customView = dialog.getCustomView()

        val iconImageView = customView.findViewById<AppCompatImageView>(R.id.game_about_icon)
        val titleTextView = customView.findViewById<MaterialTextView>(R.id.game_about_title)
        val versionTextView = customView.findViewById<MaterialTextView>(R.id.game_about_version)
        val typeTextView = customView.findViewById<MaterialTextView>(R.id.game_about_type)
        val pathTextView = customView.findViewById<MaterialTextView>(R.id.game_about_path)

        // A null icon fails this test because the safe call yields null, not true. It then falls
        // to the local-file branch.
        if (game.icon?.startsWith("http") == true) {
            val file = game.icon?.toUri()

            // Remote icons keep the disk cache, so reopening the dialog need not fetch the image
            // again. ImageLoadCallback receives the image view and this row's holder.
            val imageRequest = ImageRequest.Builder(iconImageView.context)
                    .data(file)
                    .target(iconImageView)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .scale(Scale.FILL)
                    .crossfade(false)
                    .placeholder(R.drawable.icon)
                    .listener(ImageLoadCallback(iconImageView, viewHolder))
                    .build()

            iconImageView.context.imageLoader.enqueue(imageRequest)
        } else {
            // A null icon becomes File(""), which does not exist, so it ends up with the default
            // tinted asset.
            val file = File(game.icon ?: "")
            if (file.exists() && file.isFile) {
                // Local icons bypass both the disk and memory caches, so the file is decoded from
                // disk on each load and a replaced file under the same path shows its new content.
                val imageRequest = ImageRequest.Builder(iconImageView.context)
                        .data(file)
                        .target(iconImageView)
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .scale(Scale.FILL)
                        .crossfade(false)
                        .placeholder(R.drawable.icon)
                        .build()

                iconImageView.context.imageLoader.enqueue(imageRequest)
            } else {
                val imageURI = "file:///android_asset/icon/iconwhite.png".toUri()

                // Tint the default icon with the theme's secondary color
                val secondaryColor = TypedValue()
                // With resolveRefs set to true, attribute references are followed, so data holds
                // the final value passed to ColorTransformation.
                viewHolder.itemView.context.theme.resolveAttribute(R.attr.youSecondaryColor, secondaryColor, true)

                val imageRequest = ImageRequest.Builder(iconImageView.context)
                        .data(imageURI)
                        .target(iconImageView)
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .scale(Scale.FILL)
                        .crossfade(false)
                        .placeholder(R.drawable.icon)
                        .transformations(ColorTransformation(secondaryColor.data))
                        .build()

                iconImageView.context.imageLoader.enqueue(imageRequest)
            }
        }

        titleTextView.text = viewHolder.itemView.context.resources.getString(R.string.game_about_title, game.title)
        versionTextView.text = viewHolder.itemView.context.resources.getString(R.string.game_about_version, game.version)
        // Any type string not listed shows as Unknown.
        typeTextView.text = viewHolder.itemView.context.resources.getString(R.string.game_about_type, when (game.type) {
            "rpgmxp" -> "RPG Maker XP"
            "rpgmvx" -> "RPG Maker VX"
            "rpgmvxace" -> "RPG Maker VX Ace"
            "rpgmmv" -> "RPG Maker MV"
            "rpgmmz" -> "RPG Maker MZ"
            "mkxp-z" -> "RPG Maker (mkxp-z)"
            "renpy" -> "Ren'Py"
            "tyrano" -> "TyranoBuilder"
            "flash" -> "Flash"
            "html" -> "HTML"
            "construct" -> "Construct"
            "kirikiri2" -> "Kirikiri2"
            "artemis" -> "Artemis"
            else -> "Unknown"
        })
        pathTextView.text = viewHolder.itemView.context.resources.getString(R.string.game_about_path, game.folder)
        dialog.show()
    }

    /**
     * Asks for confirmation and, on yes, passes the prepared progress dialog and the checkbox
     * state to deleteGame. The progress dialog is built here but not shown here.
     */
    private fun showDeleteDialog(viewHolder: GameListAdapter.GameViewHolder) {
        val context = viewHolder.itemView.context

        val pdialog = MaterialDialog(context)
                .cancelable(false)
                .customView(R.layout.dialog_progress)

        // Indeterminate, so the bar animates without a percentage.
        pdialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.dialogProgressBar).isIndeterminate = true
        pdialog.getCustomView().findViewById<TextView>(R.id.dialogProgressText).text = context.getText(R.string.deleting_game)

        val gameFolder = File(game.folder)
        MaterialDialog(context).show {
            message(text = context.getString(R.string.remove_game_message, game.title))
            // The folder-deletion checkbox is added only when scoped is false or null. A game with
            // scoped set to true never offers it.
            if (game.scoped != true) {
                val removeGameFolderString = context.resources.getString(R.string.delete_gamefolder, gameFolder.name)
                checkBoxPrompt(
                        text = removeGameFolderString
                ) { }
            }
            positiveButton(R.string.yes) {
                // it is the confirmation dialog, so the checkbox state is read at the moment yes
                // is pressed. The empty callback above means toggling the box does nothing before
                // that.
                deleteGame(pdialog, game, gameFolder, adapter, context, viewHolder, it.isCheckPromptChecked())
            }
            negativeButton(R.string.no)
        }
    }

    /**
     * Fills the edit form from the game and wires three listeners that share Ref boxes. The type
     * and icon listeners receive newType and newIcon, and the save listener receives all four
     * boxes plus both text-field layouts, so values picked in sub-dialogs reach save without
     * further wiring.
     */
    private fun showEditDialog(viewHolder: GameListAdapter.GameViewHolder) {
        val context = viewHolder.itemView.context
        val dialog = MaterialDialog(context).customView(R.layout.dialog_editgame)

        val view = dialog.getCustomView()
        val title = view.findViewById<TextInputLayout>(R.id.joiEditGameViewTitleLay)
        val version = view.findViewById<TextInputLayout>(R.id.joiEditGameViewVersionLay)
        val iconPathButton = view.findViewById<MaterialButton>(R.id.joiEditGameViewIconPathButton)
        val iconPathText = view.findViewById<TextView>(R.id.joiEditGameViewIconPathText)
        val iconPathImageView = view.findViewById<ImageView>(R.id.joiEditGameViewIconPathImageView)
        val typeButton = view.findViewById<Button>(R.id.joiEditGameViewGameTypeButton)
        val saveButton = view.findViewById<MaterialButton>(R.id.joiEditGameViewSaveGameButton)

        val newTitle = Ref.ObjectRef<String?>()
        newTitle.element = game.title
        val newVersion = Ref.ObjectRef<String?>()
        newVersion.element = game.version
        val newIcon = Ref.ObjectRef<String?>()
        // Holds only the file name shown in the form, or the empty placeholder string when no icon
        // is set. For example, an icon path ending in cover.png stores cover.png.
        newIcon.element = if (game.icon.isNullOrBlank()) context.getString(R.string.empty) else File(game.icon).name
        val newType = Ref.ObjectRef<String?>()
        newType.element = game.type

        title.editText?.text?.clear()
        title.editText?.text?.append(newTitle.element)

        version.editText?.text?.clear()
        version.editText?.text?.append(newVersion.element)

        iconPathText.text = newIcon.element
        // The preview loads only when the stored icon path exists as a file. An http icon or a
        // missing file leaves the view as inflated.
        if (!game.icon.isNullOrBlank() && File(game.icon).exists()) {
            val icon = Uri.fromFile(File(game.icon))
            val imageRequest = ImageRequest.Builder(iconPathImageView.context)
                    .data(icon)
                    .target(iconPathImageView)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .crossfade(false)
                    .transformations(RoundedCornersTransformation(adapter.cornerRadius, adapter.cornerRadius, adapter.cornerRadius, adapter.cornerRadius))
                    .scale(Scale.FILL)
                    .build()
            iconPathImageView.context.imageLoader.enqueue(imageRequest)
        }

        JoiPlay.getGameMap()
        // The button shows the display name that ENGINE_IDS maps to the game's type id.
        typeButton.text = GameConstants.ENGINE_IDS[game.type]
        typeButton.setOnClickListener(GameDialogClickListener(context, GameConstants.ENGINE_IDS, game, newType, typeButton))
        iconPathButton.setOnClickListener(
                GameIconClickListener(
                        context,
                        game,
                        newIcon,
                        iconPathText,
                        iconPathImageView
                )
        )
        saveButton.setOnClickListener(
                GameEditSaveListener(
                        newTitle,
                        title,
                        newVersion,
                        version,
                        game,
                        newIcon,
                        newType,
                        viewHolder,
                        adapter,
                        context,
                        dialog
                )
        )
        dialog.show()
    }

    /**
     * Opens a folder chooser that starts at the app's defFolder setting, falling back to the
     * external storage root, and exports the game into the selected folder.
     */
    private fun showExportDialog(viewHolder: GameListAdapter.GameViewHolder) {
        val context = viewHolder.itemView.context
        // Only directories pass the filter, so only a folder can be chosen.
        val fileFilter: FileFilter = { it.isDirectory }
        val customView = MaterialDialog(context)
                .message(R.string.please_choose_folder_to_export)
                .folderChooser(context, File(JoiPlay.getSettings().app.getString("defFolder", Environment.getExternalStorageDirectory().absolutePath)), fileFilter, selection = { dialog, file -> exportGame(context, dialog, game, file) })

        customView.show()
    }

    /**
     * Builds a settings dialog from the option lists that fit the game's engine. It seeds each
     * option from stored settings and renders one row per option according to its control type.
     */
    private fun showSettings(view: View) {
        // Per-engine option lists
        val optionLists = EngineOptionLists()
        optionLists.game = game
        val options = Options(game)
        // Game-specific settings are preferred. When SettingsFactory.load returns null, the global
        // settings are used.
        val settings = SettingsFactory.load(game) ?: JoiPlay.getSettings()

        val optionList = mutableListOf<Options.OptionItem>()

        // MV and MZ get the HTML options plus their own list. A type not listed here gets no
        // options and ends at the empty-map dialog below.
        when (game.type) {
            "rpgmxp", "rpgmvx", "rpgmvxace", "mkxp-z" -> {
                optionList.addAll(optionLists.rpgMaker)
            }
            "rpgmmv" -> {
                optionList.addAll(optionLists.html)
                optionList.addAll(optionLists.mv)
            }
            "rpgmmz" -> {
                optionList.addAll(optionLists.html)
                optionList.addAll(optionLists.mz)
            }
            "construct", "html", "tyrano" -> {
                optionList.addAll(optionLists.html)
            }
            "renpy" -> {
                optionList.addAll(optionLists.renpy)
            }
            "flash" -> {
                optionList.addAll(optionLists.flash)
            }
            else -> {}
        }

        // Each item's value is replaced by valueOrDefault from the settings section named by
        // parent, with the item's current value as the fallback. Items are stored by key, so a
        // later item with a repeated key replaces an earlier one. An unknown parent throws and
        // stops the dialog from being built.
        optionList.forEach {
            options.optionMap[it.key] = it.also { o ->
                o.value = when (o.parent) {
                    "html" -> settings.html.valueOrDefault(o.key, o.value)
                    "rpg" -> settings.rpg.valueOrDefault(o.key, o.value)
                    "renpy" -> settings.renpy.valueOrDefault(o.key, o.value)
                    "essentials" -> settings.essentials.valueOrDefault(o.key, o.value)
                    "ruffle" -> settings.ruffle.valueOrDefault(o.key, o.value)
                    "gamepad" -> settings.gamepad.valueOrDefault(o.key, o.value)
                    "app" -> settings.app.valueOrDefault(o.key, o.value)
                    "others" -> settings.others.valueOrDefault(o.key, o.value)
                    else -> throw Exception("Unknown parent ${o.parent}")
                }
            }
        }

        // Reached for engine types that have no option lists.
        if (options.optionMap.isEmpty()) {
            MaterialDialog(view.context).show {
                message(R.string.settings_dialog_no_option_available)
                positiveButton(R.string.ok)
            }
            return
        }

        val dialog = MaterialDialog(view.context).customView(R.layout.dialog_settings)

        val container = dialog.getCustomView().findViewById<LinearLayout>(R.id.dialog_settings_container)

        val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (option in options.optionMap.values) {
            val title = option.title
            val description = option.description
            when (option.controlType) {
                Options.ControlType.SWITCH -> {
                    // Inflated without a parent, so the row gets the container's default layout
                    // params when it is added.
                    val view = inflater.inflate(R.layout.item_settings_switch, null)
                    val titleTextView = view.findViewById<MaterialTextView>(R.id.item_settings_switch_title)
                    val descriptionTextView = view.findViewById<MaterialTextView>(R.id.item_settings_switch_text)
                    val switchView = view.findViewById<Switch>(R.id.item_settings_switch_switch)
                    titleTextView.setText(title)
                    descriptionTextView.setText(description)
                    // Switch options must hold a Boolean; any other value type makes this cast
                    // throw.
                    switchView.isChecked = option.value as Boolean
                    // The listener receives the shared options object and this item.
                    switchView.setOnCheckedChangeListener(CheckedChangeListener(options, option))
                    container.addView(view)
                }
                Options.ControlType.LIST_CHOICE -> {
                    val view = inflater.inflate(R.layout.item_settings_singlechoicedialog, null)
                    val titleTextView = view.findViewById<MaterialTextView>(R.id.item_settings_singlechoicedialog_title)
                    val descriptionTextView = view.findViewById<MaterialTextView>(R.id.item_settings_singlechoicedialog_text)
                    val button = view.findViewById<MaterialButton>(R.id.item_settings_singlechoicedialog_button)
                    titleTextView.setText(title)
                    descriptionTextView.setText(description)
                    // List-choice options must hold a String, which the button shows as the
                    // current choice.
                    button.text = option.value as String
                    button.setOnClickListener(ListChoiceClickListener(option, view, options, button))
                    container.addView(view)
                }
                Options.ControlType.FILE_CHOOSER -> {
                    val view = inflater.inflate(R.layout.item_settings_filechooser, null)
                    val titleTextView = view.findViewById<MaterialTextView>(R.id.item_settings_filechooser_title)
                    val descriptionTextView = view.findViewById<MaterialTextView>(R.id.item_settings_filechooser_text)
                    val button = view.findViewById<MaterialButton>(R.id.item_settings_filechooser_button)
                    // File-chooser rows show no current value. The listener receives the row view,
                    // the shared options and the item.
                    button.setOnClickListener(FileChooserClickListener(view, options, option))
                    titleTextView.setText(title)
                    descriptionTextView.setText(description)
                    container.addView(view)
                }
            }
        }

        dialog.show {
            // Save passes saveOptions the same options object that every row listener received.
            // Cancel closes the dialog without calling it.
            positiveButton(R.string.save) { saveOptions(options) }
            negativeButton(R.string.cancel) { }
        }
    }
}
