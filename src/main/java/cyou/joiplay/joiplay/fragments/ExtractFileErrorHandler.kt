/*
 * Handles uncaught exceptions from file extraction coroutines: it dismisses the given dialog, then
 * logs the failure with its full stack trace.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ExtractFileErrorHandler(private val dialog: MaterialDialog) : CoroutineExceptionHandler,
    kotlin.coroutines.AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The dialog is dismissed before logging, so it is already closed if logging throws.
        dialog.dismiss()
        LogUtils.logError("Could not extract file. ${Log.getStackTraceString(exception)}")
    }
}
