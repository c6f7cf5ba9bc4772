/*
 * Stateless callback that cancels whichever dialog it is handed.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

internal object ImportArchiveCancelHandler : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) = dialog.cancel()
}
