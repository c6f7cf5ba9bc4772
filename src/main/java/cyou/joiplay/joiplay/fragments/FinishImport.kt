/*
 * Runs when an archive import finishes: it dismisses the progress dialog and continues with the
 * launcher fragment's title dialog.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Last step of an archive import: closes the progress dialog and goes on with the title and icon
 * steps of adding a game for the extracted [LauncherFragment.gameEntry].
 */
internal class FinishImport(
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val fragment: LauncherFragment,
) : () -> Unit {
    override fun invoke() {
        // The ref may hold null, and then nothing is dismissed.
        progressDialog.element?.dismiss()
        // The entry holds the executable's full path; the game keeps its name within the folder.
        fragment.gameEntry.executable = File(fragment.gameEntry.executable).name
        // requireContext throws if the fragment is no longer attached.
        fragment.showTitleDialog(fragment.requireContext())
    }
}
