package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.widget.Button
import android.widget.ImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import utils.AppConfigUtils
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.GameDialogClickListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers

/**
 * Selection listener for the list of persisted game folders (Android 11 and later).
 *
 * Opens the add game dialog for the selected folder path.
 */
class FolderSelectionItemListener(
    private val fragment: LauncherFragment,
    private val context: Context,
) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(
        dialog: MaterialDialog,
        index: Int,
        text: CharSequence,
    ) {
        // The selected item text is the folder path built by FolderSelectionUriListener, and both
        // picker listeners receive it.
        val folderPath = text.toString()

        // Both picker listeners get kind 0, their add-game dialog pickers.
        val pickerKind = 0

        // Create the dialog and its UI elements
        val dialogBuilder = MaterialDialog(fragment.requireContext())
            .customView(R.layout.dialog_addgame)
        // The dialog is stored on the fragment before the listeners are wired, because the dismiss
        // registration and show below read it back through the fragment.
        fragment.addGameDialog = dialogBuilder
        val dialogView = dialogBuilder.getCustomView()

        val progressDialog = MaterialDialog(fragment.requireContext())
            .cancelable(false)
            .customView(R.layout.dialog_progress)

        val progressDialogLayout = progressDialog.getCustomView()
        val dialogProgressBar = progressDialogLayout.findViewById<LinearProgressIndicator>(
            R.id.dialogProgressBar
        )

        // Find UI elements in the dialog view
        fragment.gameTitleLay = dialogView.findViewById<TextInputLayout>(R.id.joiAddGameViewTitleLay)
        val gameVersionLay: TextInputLayout = dialogView.findViewById(R.id.joiAddGameViewVersionLay)
        val iconPickerButton: Button = dialogView.findViewById(R.id.joiAddGameViewIconPathButton)
        fragment.gameIconText = dialogView.findViewById<MaterialTextView>(R.id.joiAddGameViewIconPathText)
        fragment.gameIconImageView = dialogView.findViewById<ImageView>(R.id.joiAddGameViewIconPathImageView)
        val gamePickerButton: Button = dialogView.findViewById(R.id.joiAddGameViewGamePathButton)
        fragment.gameFileText = dialogView.findViewById<MaterialTextView>(R.id.joiAddGameViewGamePathText)
        val addGameButton: Button = dialogView.findViewById(R.id.joiAddGameViewAddGameButton)

        // Reset the fields to empty values
        fragment.gameFolder = ""
        fragment.currentFilter = ""

        // Check if content filter is enabled
        val isContentFilterEnabled = AppConfigUtils.getBoolean(JoiPlay.settings.app, "contentFilter", false)
        // The setting defaults to false when unset, so the block is launched unless the content
        // filter is explicitly on.
        if (!isContentFilterEnabled) {
            AppConfigUtils.launch(
                AppConfigUtils.scopeOf(Dispatchers.Default),
                NoOpExceptionHandler(),
                block = { fragment.setupGameNameAutocomplete(gameVersionLay) },
            )
        }

        fragment.gameFile = ""
        // The mutable holders are shared with GameDialogClickListener, so values set after this
        // method returns are still seen there. Both start as empty strings.
        val realPath = Ref.ObjectRef<String>()
        realPath.element = ""
        val gamePath = Ref.ObjectRef<String>()
        gamePath.element = ""

        // The progress bar is indeterminate from the start and shows no measured amount.
        dialogProgressBar.isIndeterminate = true

        // Set click listeners for the game picker button, icon picker button, and add game button
        gamePickerButton.setOnClickListener(ActionClickListener(folderPath, pickerKind, fragment))
        iconPickerButton.setOnClickListener(FileChooserClickListener(folderPath, fragment, pickerKind))
        addGameButton.setOnClickListener(
            GameDialogClickListener(progressDialog, fragment, gameVersionLay,
                realPath, gamePath)
        )
        // The dismiss listener goes on the same dialog instance that is shown below.
        fragment.addGameDialog.onDismiss(
            ClearAddGameFieldsAction(fragment, gameVersionLay)
        )

        // Show the dialog to the user
        fragment.addGameDialog.show()
    }
}
