/*
 * Serves as a coroutine exception handler that prints the exception, then has the launcher
 * fragment run ShowArchiveErrorAction on its main thread.
 */
package cyou.joiplay.joiplay.fragments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import com.afollestad.materialdialogs.MaterialDialog

import kotlinx.coroutines.CoroutineExceptionHandler

class ArchiveExceptionHandler(val launcher: LauncherFragment, val archive: Ref.ObjectRef<*>) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // The generic cast is not checked at runtime, so archive must hold a MaterialDialog or
        // null.
        @Suppress("UNCHECKED_CAST")
        launcher.runOnMainThread(ShowArchiveErrorAction(archive as Ref.ObjectRef<MaterialDialog?>, launcher))
    }

}
