/*
 * Cancel handler for the version dialog: it clears the pending intent game entry and does nothing
 * else.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

internal class VersionDialogCancelAction(
    private val fragment: LauncherFragment
): (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        fragment.intentGameEntry = null
    }

}
