/*
 * Catches uncaught launcher coroutine exceptions and only logs them with the prefix "Launcher :"
 * and the full stack trace; nothing is rethrown or shown.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LauncherErrorHandler : CoroutineExceptionHandler,
    kotlin.coroutines.AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtils.logError("Launcher : ${Log.getStackTraceString(exception)}")
    }
}
