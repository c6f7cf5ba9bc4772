/*
 * A Runnable that dismisses the dialog in a shared reference and replaces it with a generic error
 * dialog that has only a close button.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref

class ShowErrorDialogTask(
    private val dialogRef: Ref.ObjectRef<MaterialDialog?>,
    private val context: Context
) : Runnable {
    override fun run() {
        // A null reference throws here, and the generic dialog is then never shown.
        dialogRef.element!!.dismiss()

        MaterialDialog(context).apply {
            message(R.string.sorry_an_error_occurred)
            positiveButton(R.string.close)
        }.show()
    }
}
