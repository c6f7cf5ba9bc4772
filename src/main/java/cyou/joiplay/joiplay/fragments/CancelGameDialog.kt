/*
 * Stateless dialog callback that cancels whichever MaterialDialog it is handed.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

internal object CancelGameDialog : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.cancel()
    }
}
