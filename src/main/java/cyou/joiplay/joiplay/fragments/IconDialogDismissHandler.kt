/*
 * Icon dialog dismiss callback that clears the fragment's intentGameEntry however the dialog
 * closes.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

internal class IconDialogDismissHandler(private val fragment: LauncherFragment) :
    (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        fragment.intentGameEntry = null
    }
}
