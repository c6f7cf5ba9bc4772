/*
 * Replaces a progress dialog's message with the label, a space, the progress to two decimals and a
 * percent sign; for example, 42.5 gives "label 42.50%".
 */
package cyou.joiplay.joiplay.utilities

import com.afollestad.materialdialogs.MaterialDialog

class ProgressMessageRunnable(
    private val progressDialog: MaterialDialog,
    private val progressMessage: String,
    private val progress: Float
) : Runnable {

    override fun run() {
        val formattedProgress = String.format("%.2f", progress)
        progressDialog.message(text = "$progressMessage $formattedProgress" + "%")
    }
}
