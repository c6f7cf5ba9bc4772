package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Listens for password text input and stores the entered password in the fragment state.
 *
 * @property fragment the fragment where the password is stored
 */
class ArchivePasswordTextListener(
    private val fragment: LauncherFragment
) : Function2<MaterialDialog, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, input: CharSequence) {
        // Each call replaces fragment.archivePassword with the input as given. The dialog is unused.
        fragment.archivePassword = input.toString()
    }
}
