package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**
 * No-op click listener for the "Choose" button in the icon selection file chooser.
 */
object IconDialogChooseListener: (MaterialDialog) -> Unit {
    /**
     * This does nothing. With noAutoDismiss the chooser stays open, and a pick happens through
     * IconFileSelectedListener.
     */
    override fun invoke(it: MaterialDialog) {}
}
