/*
 * Ignores a file picked in a MaterialDialog: the handler takes the dialog and the file and does
 * nothing.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

internal object FileSelectIgnoredCallback : (com.afollestad.materialdialogs.MaterialDialog, File) -> Unit {
    override fun invoke(dialog: MaterialDialog, file: File) {
    }
}
