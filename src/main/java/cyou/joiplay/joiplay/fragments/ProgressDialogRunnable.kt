/*
 * Runs a dialog follow-up chosen by mode. With mode 0, params is cast to LauncherFragment for the
 * unsupported-type handler. Any other mode casts params to Context for the path-error handler;
 * both handlers receive the shared progress dialog ref.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class ProgressDialogRunnable(
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val params: Any,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> ProgressDialogCoroutine.dismissAndShowUnsupportedType(progressDialog, params as LauncherFragment)
            else -> TitleFromIntentCoroutine.dismissAndShowPathError(progressDialog, params as Context)
        }
    }
}
