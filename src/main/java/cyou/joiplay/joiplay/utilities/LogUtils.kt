/*
 * Sends every log message to logcat under the tag "JoiPlay" and appends it to a text file. Both
 * log overloads build the same file path but take their base folder from different places, and all
 * the aliases route into them. File errors end in logcat only, so logging never throws to the
 * caller.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.util.Log
import cyou.joiplay.joiplay.JoiPlay
import kotlinx.coroutines.CoroutineExceptionHandler
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The app log: each message is a line of logs/JoiPlay.txt under the app's external files folder,
 * and goes to logcat too. A game's own log file is written with append/writeLog(File, …).
 */
object LogUtils {
    private fun logFile(dir: File?) = dir?.let { File(it, "logs/JoiPlay.txt") }

    fun append(file: File, msg: String) {
        try {
            // Creates the logs folder on first use. Any failure, such as missing storage or a full
            // disk, is caught and only printed to logcat.
            file.parentFile?.mkdirs()
            file.appendText(msg + "\n")
        } catch (e: Exception) {
            Log.d("JoiPlay", Log.getStackTraceString(e))
        }
    }

    fun writeLog(file: File, msg: String) = append(file, msg)

    fun log(context: Context, msg: String) {
        Log.d("JoiPlay", msg)
        // getExternalFilesDir can return null when storage is unavailable; the message then
        // reaches logcat only.
        logFile(context.getExternalFilesDir(""))?.let { append(it, msg) }
    }

    fun log(msg: String) {
        Log.d("JoiPlay", msg)
        // For callers without a Context; uses the folder that JoiPlay keeps.
        logFile(JoiPlay.externalFilesDir)?.let { append(it, msg) }
    }

    fun writeLog(context: Context, msg: String) = log(context, msg)

    fun logMessage(context: Context, msg: String) = log(context, msg)

    fun logError(msg: String) = log(msg)

    fun error(msg: String) = log(msg)

    /** Writes an uncaught coroutine failure to the app log. */
    class LogExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        // Keyed as CoroutineExceptionHandler, so adding an instance to a scope's context makes it
        // that scope's handler for uncaught failures.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            log(Log.getStackTraceString(exception))
        }
    }
}
