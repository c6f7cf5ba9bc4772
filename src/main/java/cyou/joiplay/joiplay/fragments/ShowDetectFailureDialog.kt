/*
 * Shows a one-button error dialog built from the detect-failure message resource. It only informs
 * the user and deletes nothing.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R

/**
 * Shows dialog for detect failure
 */
class ShowDetectFailureDialog(
    private val fragment: LauncherFragment
) : () -> Unit {
    override fun invoke() {
        MaterialDialog(fragment.requireContext()).show {
            title(R.string.error)
            message(R.string.dialog_archive_could_not_detect)
            positiveButton(R.string.ok)
        }
    }
}
