package cyou.joiplay.joiplay.utilities

import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog

// Callback for copying the old RTP folder to the RTP dir
internal class CopyOldRtpCallback(private val progressDialog: MaterialDialog, private val owner: RTP) :
    (Throwable?) -> Unit {
    override fun invoke(s: Throwable?) {
        // Dismissal and the result dialog go through the main looper, so this callback works from
        // any thread.
        Handler(Looper.getMainLooper()).post {
            progressDialog.dismiss()
            notifyResult(s, owner)
        }
    }
    companion object {
        private fun notifyResult(throwable: Throwable?, owner: RTP) {

            // A null throwable means the copy finished without error.
            if (throwable == null) {
                RTP.showExtractedDialog(owner)
            } else {
                RTP.showNotExtractedDialog(owner)
            }
        }
    }
}
