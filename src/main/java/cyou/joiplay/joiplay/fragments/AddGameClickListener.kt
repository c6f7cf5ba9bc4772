/*
 * Handles the confirm button of the add-game dialog. It reads the title and version fields,
 * rejects a blank title with a message, and otherwise swaps the add dialog for a progress dialog.
 * It then runs the import on the IO dispatcher in the fragment's scope. The import task and the
 * completion callback share two holders: the task fills in the detected game type and an optional
 * archive file, and AddGameRefreshCallback reads them once the job ends.
 */
package cyou.joiplay.joiplay.fragments

import android.net.Uri
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddGameClickListener(
    private val titleField: TextInputLayout,
    private val versionField: TextInputLayout,
    private val fragment: LauncherFragment,
    private val progDialog: MaterialDialog,
    private val folder: File,
    private val sourceUri: Uri,
    private val iconPath: String,
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // A missing edit text gives an empty string, so a missing field acts like an empty one.
        val name = titleField.editText?.editableText?.toString() ?: ""
        val version = versionField.editText?.editableText?.toString() ?: ""
        // The list filter is set from the formatted name before validation, so it changes even
        // when the name is then rejected.
        fragment.currentFilter = LauncherUtils.formatName(name)

        // Filled in by the import task and read once it completes.
        val rgssaFile = Ref.ObjectRef<File?>()
        val gameType = Ref.ObjectRef<String>()
        // Starts empty so the completion handler reads a defined value if the import never assigns
        // a type.
        gameType.element = ""

        // A whitespace-only title counts as blank, but the version may stay empty.
        if (name.isBlank()) {
            LauncherUtils.showMessage(
                fragment.requireContext(),
                fragment.addGameScopedDialog.view,
                R.string.name_or_file_empty
            )
        } else {
            // The add dialog is closed before the progress dialog opens, so only one dialog is on
            // screen during the import.
            fragment.addGameScopedDialog.dismiss()
            progDialog.show()

            // invokeOnCompletion runs the callback however the job ends, whether the import
            // finished, threw or was cancelled.
            fragment.scope.launch(Dispatchers.IO) {
                fragment.importScopedGame(
                    folder,
                    sourceUri,
                    gameType,
                    progDialog,
                    name,
                    iconPath,
                    version,
                    rgssaFile
                )
            }.invokeOnCompletion(
                AddGameRefreshCallback(
                    progDialog,
                    fragment,
                    titleField,
                    versionField,
                    rgssaFile,
                    gameType
                )
            )
        }
    }
}
