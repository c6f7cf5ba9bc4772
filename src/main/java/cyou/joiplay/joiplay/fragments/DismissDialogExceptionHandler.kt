/*
 * A coroutine exception handler that reacts to any uncaught failure only by dismissing the dialog
 * stored in a shared reference, without logging or rethrowing.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler

class DismissDialogExceptionHandler(
    private val dialogRef: Ref.ObjectRef<MaterialDialog?>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // If the reference still holds null when a failure arrives, this throws a
        // NullPointerException and the dialog stays open.
        dialogRef.element!!.dismiss()
    }
}
