package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Handles a [MaterialDialog] instance associated with the "Cancel" button in a list of available folders.
 */
object FolderSelectionCancelListener: (MaterialDialog) -> Unit {
    /**
     * There is nothing to do beyond the button's default handling.
     */
    override fun invoke(it: MaterialDialog) {}
}
