/*
 * Runs one of two UI updates, chosen by mode. Mode 0 takes params as a MaterialDialog and shows
 * the copy failure message. Any other mode takes it as a Ref holding a File and refreshes the icon
 * preview. A params of the wrong type throws ClassCastException when the runnable runs, not when
 * it is built.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class DialogRunnable(
    private val params: Any,
    private val target: LauncherFragment,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> (params as MaterialDialog).showCopyFailureMessage(target)
            else -> (params as Ref.ObjectRef<*>).updateIconPreview(target)
        }
    }
}

private fun MaterialDialog.showCopyFailureMessage(fragment: LauncherFragment) =
    AddGameCopyCoroutine.showCopyFailureMessage(this, fragment)

@Suppress("UNCHECKED_CAST")
private fun Ref.ObjectRef<*>.updateIconPreview(fragment: LauncherFragment) =
    IconPreviewCallback.updateIconPreview(this as Ref.ObjectRef<java.io.File?>, fragment)
