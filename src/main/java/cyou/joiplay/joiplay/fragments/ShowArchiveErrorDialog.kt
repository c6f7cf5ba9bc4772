/*
 * Handles an extraction error. It dismisses the progress dialog held in a shared reference, shows
 * an error dialog with a single OK button, and deletes the extracted game directory on an IO
 * coroutine without waiting.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows dialog for extractor error and delete the extracted files
 */
class ShowArchiveErrorDialog(
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val fragment: LauncherFragment
) : () -> Unit {
    override fun invoke() {
        // The progress dialog must already be in the reference. Otherwise this throws, and neither
        // the error dialog nor the deletion happens.
        progressDialog.element!!.dismiss()

        MaterialDialog(fragment.requireContext()).show {
            title(R.string.error)
            message(R.string.dialog_archive_error)
            positiveButton(R.string.ok)
        }

        // delete the extracted files
        CoroutineScope(Dispatchers.IO).launch {
            deleteExtractedFiles(fragment)
        }
    }
}
