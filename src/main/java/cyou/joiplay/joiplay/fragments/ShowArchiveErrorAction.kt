/*
 * Replaces the import progress dialog with an error dialog showing a title, the archive error
 * message and an OK button. It must run on the main thread with the progress dialog reference
 * already set.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref

// Shows the archive error dialog
internal class ShowArchiveErrorAction(
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val fragment: LauncherFragment,
) : () -> Unit {
    override fun invoke() {
        progressDialog.element!!.dismiss()
        val dialog = MaterialDialog(fragment.requireContext())
        dialog.title(R.string.error)
        dialog.message(R.string.dialog_archive_error)
        dialog.positiveButton(R.string.ok)
        dialog.show()
    }
}
