package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

/**
 * Called when a file is chosen in the icon selection file chooser.
 *
 * If the selection is a file, its path is stored as the game icon, the chooser is dismissed
 * and the icon dialog is shown again.
 */
class IconFileSelectedListener(private val fragment: LauncherFragment, private val context: Context): (MaterialDialog, File) -> Unit {
    override fun invoke(dialog: MaterialDialog, file: File) {
        // Picking a directory is ignored and leaves the chooser open. Only a regular file becomes
        // the icon.
        if (file.isFile) {
            fragment.gameEntry.icon = file.path
            dialog.dismiss()
            fragment.showIconDialog(context)
        }
    }
}
