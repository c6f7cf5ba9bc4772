/*
 * Runs the add-game pipeline for a chosen executable as three background steps, and stops early
 * when no game type is found. Each step runs in its own IO context and is awaited before the next
 * begins, so the type check sees the state left by determineGameType. The progress dialog and
 * RGSSA file are shared through Ref holders, so the UI-thread runnables and finishGameSetup can
 * read or set them.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.LauncherUtils
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProgressDialogCoroutine(
    private val fragment: LauncherFragment,
    private val executableFile: File,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val executableFilename: String,
    private val rgssaFile: Ref.ObjectRef<File?>
)  {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            extractExecutable(executableFile, fragment)
        }

        withContext(Dispatchers.IO) {
            determineGameType(fragment)
        }

        // A blank type after detection stops the pipeline here: ProgressDialogRunnable is posted
        // with code 0, and finishGameSetup never runs.
        if (fragment.gameEntry.type.isBlank()) {
            val activity = fragment.requireActivity()
            activity.runOnUiThread(
                ProgressDialogRunnable(
                    progressDialog,
                    fragment,
                    0
                )
            )
            return
        }

        withContext(Dispatchers.IO) {
            finishGameSetup(fragment, executableFilename, rgssaFile)
        }
    }


    internal companion object {
        /**
         * Must run on the UI thread with a dialog already stored in the Ref, because a null
         * element throws.
         */
        fun dismissAndShowUnsupportedType(progressDialog: Ref.ObjectRef<MaterialDialog?>, fragment: LauncherFragment) {
            progressDialog.element!!.dismiss()

            LauncherUtils.showSnackbar(
                fragment.requireContext(),
                fragment.requireView(),
                R.string.joiaddgameview_gametype_not_supported
            )
        }
    }

}
