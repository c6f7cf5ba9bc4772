/*
 * Next handler for the version dialog that passes the fragment and context to
 * LauncherFragment.showIconDialog for the following step.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog

internal class VersionDialogNextAction(
    private val fragment: LauncherFragment,
    private val context: Context
): (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        LauncherFragment.showIconDialog(fragment, context)
    }

}
