package cyou.joiplay.joiplay.utilities

import android.util.Log
import cyou.joiplay.joiplay.JoiPlay
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LauncherExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Logs to logcat at once, then appends to the log file on IO in a new scope. That scope's
     * lifetime does not depend on the coroutine that failed. JoiPlay.appContext must already be
     * set, or this throws.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val exceptionMsg = "Launcher : ${Log.getStackTraceString(exception)}"
        val application = JoiPlay.appContext!!

        Log.d("JoiPlay", exceptionMsg)

        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
            LogUtils.writeLog(application, exceptionMsg)
        }
    }
}
