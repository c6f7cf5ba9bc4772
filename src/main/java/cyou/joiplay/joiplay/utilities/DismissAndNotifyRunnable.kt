/*
 * Closes a progress dialog and then shows the RTP's not-extracted message, in that order.
 */
package cyou.joiplay.joiplay.utilities

import com.afollestad.materialdialogs.MaterialDialog

class DismissAndNotifyRunnable(
    private val progressDialog: MaterialDialog,
    private val rtp: RTP
) : Runnable {
    override fun run() {
        progressDialog.dismiss()
        rtp.showNotExtractedDialog()
    }
}
