/*
 * Logs an uncaught coroutine exception's stack trace, then posts RestoreFailureTask to the UI
 * thread.
 */
package cyou.joiplay.joiplay.activities

import android.util.Log
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Extending AbstractCoroutineContextElement with the CoroutineExceptionHandler key lets launch
 * find it in the context.
 */
class RestoreErrorHandler(private val activity: MainActivity) : AbstractCoroutineContextElement(
    CoroutineExceptionHandler
), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtils.logError(Log.getStackTraceString(exception))
        activity.runOnUiThread(RestoreFailureTask(activity))
    }
}
