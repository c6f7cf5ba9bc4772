/*
 * A dialog click callback that starts deleting the fragment's extracted game directory on an IO
 * coroutine.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteExtractedFilesOnClick(
    private val fragment: LauncherFragment
) : (MaterialDialog) -> Unit {
    /**
     * Returns at once without waiting, and the new scope is not tied to the dialog or fragment, so
     * closing either does not cancel the deletion.
     */
    override fun invoke(dialog: MaterialDialog) {
        // delete the extracted files
        CoroutineScope(Dispatchers.IO).launch {
            deleteExtractedFiles(fragment)
        }
    }
}
