/*
 * Opens a file-chooser dialog when its view is clicked and hands the choice, together with the
 * options, the option and the dialog, to fileChosenCallback when Choose is pressed.
 */
package cyou.joiplay.joiplay.options

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.joiplay.joiplay.R

class FileChooserClickListener(
    private val view: View,
    private val options: Options,
    private val option: Options.OptionItem
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val context = view.context

        val dialog = MaterialDialog(context)
        // waitForPositiveButton holds the selection until Choose is pressed rather than acting on
        // the first tap.
        dialog.fileChooser(context, waitForPositiveButton = true)
            .positiveButton(R.string.choose, click = fileChosenCallback(options, option, dialog))
            .negativeButton(R.string.cancel)

        dialog.show()
    }
}
