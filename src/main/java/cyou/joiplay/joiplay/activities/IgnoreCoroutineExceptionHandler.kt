/*
 * Provides a coroutine context element that handles uncaught coroutine exceptions by discarding
 * them.
 */
package cyou.joiplay.joiplay.activities

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Swallows uncaught coroutine exceptions.
class IgnoreCoroutineExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Nothing is logged or rethrown, so failures pass silently.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {}
}
