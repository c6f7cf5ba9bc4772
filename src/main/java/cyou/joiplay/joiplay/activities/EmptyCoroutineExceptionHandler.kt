/*
 * Supplies a coroutine exception handler that can be added to a coroutine context so uncaught
 * failures end there.
 */
package cyou.joiplay.joiplay.activities

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Swallows uncaught coroutine exceptions.
class EmptyCoroutineExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * The empty body means the exception is neither logged nor rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {}
}
