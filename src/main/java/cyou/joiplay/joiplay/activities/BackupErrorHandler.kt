/*
 * Receives an exception the backup coroutine did not catch. It logs the stack trace and posts the
 * failure dialog to the UI thread, while BackupCompletion still handles cleanup.
 */
package cyou.joiplay.joiplay.activities

import android.util.Log
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class BackupErrorHandler(private val mainActivity: MainActivity): AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, t: Throwable) {
        LogUtils.logError(Log.getStackTraceString(t))
        mainActivity.runOnUiThread(BackupFailureTask(mainActivity))
    }
}
