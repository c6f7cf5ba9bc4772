/*
 * Makes uncaught coroutine exceptions vanish without logging or rethrowing, because
 * handleException does nothing with them.
 */
package cyou.joiplay.joiplay.fragments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class NoOpExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Exceptions are deliberately ignored
    }
}
