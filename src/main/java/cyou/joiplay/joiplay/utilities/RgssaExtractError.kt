/*
 * Dismisses the extraction progress dialog, if the shared reference holds one, and then shows an
 * error dialog whose OK button closes it.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref

/** Main-thread step of a failed RGSS archive extraction. */
object RgssaExtractError {
    /**
     * A null element means no progress dialog was shown, and the dismiss is skipped.
     */
    fun showExtractError(progDialog: Ref.ObjectRef<MaterialDialog?>, context: Context) {
        progDialog.element?.dismiss()
        val dialog = MaterialDialog(context)
        dialog.title(R.string.error)
        dialog.message(R.string.error_could_not_extract_archive)
        dialog.positiveButton(R.string.ok, click = { dialog.dismiss() })
        dialog.show()
    }
}
