package cyou.joiplay.joiplay.fragments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registers under the CoroutineExceptionHandler key, so a scope holding it sends uncaught
 * coroutine failures here instead of to the default handler.
 */
private class CoroutineErrorHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
    /**
     * Exceptions delivered here are dropped, with no logging and no rethrow.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
    }
}
