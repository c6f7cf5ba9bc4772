package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Handles the "Cancel" button in the icon selection file chooser.
 *
 * Dismisses the chooser and shows the icon dialog again.
 */
class IconDialogBackListener(private val fragment: LauncherFragment, private val context: Context): (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // The chooser is built with noAutoDismiss, so it has to be closed here before the icon
        // dialog reopens.
        dialog.dismiss()
        fragment.showIconDialog(context)
    }
}
