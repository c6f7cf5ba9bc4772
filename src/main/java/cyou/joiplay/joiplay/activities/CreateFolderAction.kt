package cyou.joiplay.joiplay.activities

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import dialogs.DialogBuilder
import java.io.File

/**
 * Dialog callback that creates a folder named by the typed text inside the adapter's current
 * directory. mkdirs also builds nested folders when the text contains separators.
 */
class CreateFolderAction(private val activity: FileManagerActivity) : Function2<MaterialDialog, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, text: CharSequence) {
        try {
            val parent = activity.adapter?.currentDir
            if (parent != null) {
                val newFolder = File(parent.absolutePath + "/" + text)
                newFolder.mkdirs()
                activity.adapter?.notifyDataSetChanged()
            } else {
                throw Exception("Parent is null.")
            }

        } catch (e: Exception) {
            val builder = DialogBuilder(activity)
            builder.message(R.string.operation_is_failed)
            builder.positiveButton(
                R.string.ok,
                click = {
                    it.dismiss()
                }
            )

            builder.show()
        }
    }
}
