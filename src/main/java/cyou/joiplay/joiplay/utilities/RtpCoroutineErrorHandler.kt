/*
 * Handles uncaught exceptions from RTP coroutines by posting a DismissAndNotifyRunnable to the
 * main looper, so the dialog is closed and the failure is reported on the UI thread.
 */
package cyou.joiplay.joiplay.utilities

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import com.afollestad.materialdialogs.MaterialDialog

class RtpCoroutineErrorHandler(
    private val progressDialog: MaterialDialog,
    private val rtp: RTP
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Handler(Looper.getMainLooper()).post(DismissAndNotifyRunnable(progressDialog, rtp))
    }
}
