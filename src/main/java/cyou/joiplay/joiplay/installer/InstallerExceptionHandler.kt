/*
 * Coroutine exception handler for the install job; uncaught exceptions arrive on a worker thread,
 * so the error display is posted to the UI thread through ErrorMessageTask.
 */
package cyou.joiplay.joiplay.installer

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class InstallerExceptionHandler(
    private val activity: InstallerActivity
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        activity.runOnUiThread(ErrorMessageTask(activity, exception))
    }
}
