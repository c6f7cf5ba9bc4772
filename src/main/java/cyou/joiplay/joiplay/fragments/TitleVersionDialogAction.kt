/*
 * Next handler for the title dialog that moves the add-game flow on to the version step. With an
 * empty title it does nothing, so the title dialog is not dismissed here. Otherwise it closes the
 * title dialog and, if the fragment is still attached, shows a version dialog prefilled with the
 * entry's current version.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.R

internal class TitleVersionDialogAction (
    private val fragment: LauncherFragment,
    private val titleDialog: MaterialDialog,
    private val context: Context
    ): (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        if (fragment.gameEntry.title.length > 0) {
            titleDialog.dismiss()

            // Only while the fragment is attached.
            if (fragment.isAdded && !fragment.isDetached) {
                val versionDialog = MaterialDialog(
                    fragment.requireContext()
                )

                versionDialog.customView(R.layout.dialog_addgame_version)
                val view = versionDialog.getCustomView()
                val versionInputLayout =
                    view.findViewById<TextInputLayout>(R.id.dialog_addgame_version_textinput)
                // The field is prefilled with the current version before the watcher is attached.
                versionInputLayout.editText?.text?.append(fragment.gameEntry.version)
                versionInputLayout.editText?.addTextChangedListener(GameVersionWatcher(fragment))
                // The dialog is not cancelable, so it closes only through its Next or Cancel
                // buttons.
                versionDialog.cancelable(false)
                // Next hands off to VersionDialogNextAction, and Cancel hands off to
                // VersionDialogCancelAction, which clears the pending entry.
                versionDialog.positiveButton(R.string.next, click = VersionDialogNextAction(fragment, context))
                versionDialog.negativeButton(R.string.cancel, click = VersionDialogCancelAction(fragment))
                versionDialog.show()
            }
        }
    }

}
