/*
 * Turns a failed archive import into user feedback. A non-null error has its trace printed, the
 * archive error dialog is shown on the main thread, and the game folder is deleted on an IO
 * coroutine.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Handles archive import errors
internal class ArchiveErrorHandler(
    private val fragment: LauncherFragment,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        error?.let {
            it.printStackTrace()
            fragment.runOnMainThread(ShowArchiveErrorAction(progressDialog, fragment))
            CoroutineScope(Dispatchers.IO).launch {
                cleanupPartialExtraction(fragment)
            }
        }
    }
}
