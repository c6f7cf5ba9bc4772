package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref

/**
 * With kind 0, payload is a MaterialDialog and extra is an RTP. With any other kind, payload is a
 * Ref that receives the dialog and extra is a Context.
 */
class ProgressDialogRunnable(
    private val payload: Any?,
    private val kind: Int,
    private val extra: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> finishExtraction()
            else -> showProgressDialog()
        }
    }

    private fun finishExtraction() {
        onExtractRtpDone(payload as MaterialDialog, extra as RTP)
    }

    // Builds an indeterminate progress dialog and stores it in the shared reference
    private fun showProgressDialog() {
        val progDialog = payload as Ref.ObjectRef<MaterialDialog?>
        val context = extra as Context
        val dialog = MaterialDialog(context)
            .cancelable(false)
            .customView(R.layout.dialog_progress)
        progDialog.element = dialog
        val progressBar = dialog.getCustomView()?.findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)
        val progressText = progDialog.element?.getCustomView()?.findViewById<TextView>(R.id.dialogProgressText)
        progressBar?.isIndeterminate = true
        progressText?.setText(R.string.extracting_archive)
        progDialog.element?.show()
    }
}
