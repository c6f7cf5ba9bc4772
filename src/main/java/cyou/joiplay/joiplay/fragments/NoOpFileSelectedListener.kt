/*
 * Ignores both the dialog and the chosen file; a selection changes nothing.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

internal object NoOpFileSelectedListener : Function2<MaterialDialog, File, Unit> {
    override fun invoke(dialog: MaterialDialog, file: File) {
    }
}
