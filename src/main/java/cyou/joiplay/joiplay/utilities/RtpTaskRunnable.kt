package cyou.joiplay.joiplay.utilities

import com.afollestad.materialdialogs.MaterialDialog

/**
 * With kind 0, payload is an optional Throwable. With any other kind, payload must be a
 * MaterialDialog.
 */
class RtpTaskRunnable(
    private val payload: Any?,
    private val rtp: RTP,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> onCopyOldRtpFinished(payload as Throwable?, rtp)
            else -> {
                (payload as MaterialDialog).dismiss()
                rtp.showNotExtractedDialog()
            }
        }
    }
}
