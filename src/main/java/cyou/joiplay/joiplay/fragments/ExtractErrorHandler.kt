/*
 * Handles uncaught coroutine exceptions from a file extraction. It shows an error dialog on the
 * main thread when the launcher fragment can display one, then logs the full stack trace either
 * way.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineExceptionHandler

class ExtractErrorHandler(
    private val fragment: LauncherFragment,
    private val fileRef: Ref.ObjectRef<*>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        // Checking isAdded first matters because requireContext() throws when the fragment is
        // detached.
        if (this.fragment.isAdded && this.fragment.isVisible) {
            @Suppress("UNCHECKED_CAST")
            fragment.runOnMainThread(ShowErrorDialogTask(fileRef as Ref.ObjectRef<MaterialDialog?>, fragment.requireContext()))
        }
        val stackTrace = Log.getStackTraceString(throwable)
        LogUtils.log("Could not extract file. $stackTrace")
    }
}
