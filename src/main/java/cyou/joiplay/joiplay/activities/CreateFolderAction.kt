package cyou.joiplay.joiplay.activities

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.FileManagerRunnable
import java.io.File

/**
 * Dialog callback that creates a folder named by the typed text inside the adapter's current
 * directory. mkdirs also builds nested folders when the text contains separators; a name that
 * resolves outside the current directory is refused.
 */
class CreateFolderAction(private val activity: FileManagerActivity) : Function2<MaterialDialog, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, text: CharSequence) {
        try {
            val parent = activity.adapter?.currentDir
            if (parent != null) {
                val newFolder = File(parent.absolutePath + "/" + text)
                if (!newFolder.canonicalPath.startsWith(parent.canonicalPath + File.separator)) {
                    throw Exception("Folder is outside of the current directory.")
                }
                newFolder.mkdirs()
                FileManagerRunnable(activity.adapter!!, 0).run()
            } else {
                throw Exception("Parent is null.")
            }

        } catch (e: Exception) {
            val builder = MaterialDialog(activity)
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
