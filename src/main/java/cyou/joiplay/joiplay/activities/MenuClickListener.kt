/*
 * Forwards JoiPad key presses to a RuffleActivity web view and handles the file manager toolbar's
 * new-folder, import and close items. Each role casts the stored activity, so it must match the
 * role in use.
 */
package cyou.joiplay.joiplay.activities

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.input.input
import cyou.joiplay.joipad.JoiPad
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.file.JoiFile
import com.afollestad.materialdialogs.MaterialDialog

class MenuClickListener(private val activity: Activity) : Toolbar.OnMenuItemClickListener, JoiPad.OnKeyListener {
    override fun dispatchKey(keyCode: Int) {
        (activity as RuffleActivity).webview.dispatchKeyEvent(KeyEvent(
            KeyEvent.ACTION_DOWN, keyCode))
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val activity = activity as FileManagerActivity
        when(item.itemId) {
            R.id.fileManagerNewFolder -> {
                val dialog = MaterialDialog(activity)
                dialog.message(R.string.folder_name)
                dialog.input(callback = CreateFolderAction(activity))
                dialog.positiveButton(R.string.create)
                dialog.show()
            }
            R.id.fileManagerImport -> {
                // Filter and callback are set on the shared joiFile before the picker opens, so
                // the picked URI reaches UriPickedAction.
                activity.joiFile.filter = FileManagerImportFilter
                activity.joiFile.callback = UriPickedAction(activity)
                JoiFile.openPicker(activity.joiFile)
            }

            R.id.fileManagerClose -> {
                activity.finish()
                activity.startActivity(Intent(activity, MainActivity::class.java))
            }
            else -> return false
        }
        // Returning true marks the item as handled; unknown ids return false so other handlers may
        // process them.
        return true
    }
}
