/*
 * Copies a picked image into the game folder under a random .png name, then closes the icon dialog
 * and reopens the add-game dialog with that path.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

import com.afollestad.materialdialogs.MaterialDialog

import cyou.joiplay.joiplay.file.JoiFile

import java.io.File

import kotlin.random.Random

internal class IconSelectionUriHandler(
    val folder: File,
    val joiFile: JoiFile?,
    val context: Context,
    val iconDialog: MaterialDialog,
    val fragment: LauncherFragment,
    val sourceUri: Uri
) : (Uri) -> Unit {
    override fun invoke(iconUri: Uri) {
        // Random 12-character alphanumeric name for the copied icon
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val rand = Random
        // Each of the 12 picks has 62 possible characters, and the leading slash joins the name
        // onto the folder path.
        val str = "/" + List(12) { rand.nextInt(0, chars.size) }
            .map { chars[it] }
            .joinToString("") + ".png"

        if (!folder.exists()) {
            folder.mkdirs()
        }

        val iconFile = File(folder.absolutePath + str)
        // With a null joiFile no copy is made, but the add-game dialog still opens with the new
        // path.
        joiFile?.copy(DocumentFile.fromSingleUri(context, iconUri)!!, iconFile)

        iconDialog.dismiss()
        fragment.showAddGameDialog(sourceUri, folder, iconFile.absolutePath)
    }
}
