/*
 * Dismisses the progress dialog held in the shared reference, which must be non-null, then asks
 * the fragment to show its title dialog.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class ShowSetupErrorAction(
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val fragment: LauncherFragment
) : () -> Unit {
    override fun invoke() {
        progressDialog.element!!.dismiss()
        fragment.showTitleDialog(fragment.requireContext())
    }
}
