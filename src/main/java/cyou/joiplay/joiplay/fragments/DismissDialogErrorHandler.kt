/*
 * A coroutine exception handler that dismisses the dialog held in a shared reference whenever a
 * coroutine running under it fails, and otherwise ignores the exception.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler

class DismissDialogErrorHandler(
    private val dialogRef: Ref.ObjectRef<MaterialDialog?>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The reference must be filled before any failure arrives, because a null element makes
        // the handler itself throw a NullPointerException.
        dialogRef.element!!.dismiss()
    }
}
