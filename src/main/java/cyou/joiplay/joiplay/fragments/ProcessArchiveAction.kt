package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Button action of the archive password dialog that continues processing the archive.
 *
 * @property fragment the fragment from which archive processing is initiated
 */
class ProcessArchiveAction(
    private val fragment: LauncherFragment
) : Function1<MaterialDialog, Unit> {
    /**
     * The dialog argument is ignored and not dismissed here.
     */
    override fun invoke(it: MaterialDialog) {
        fragment.processArchive()
    }
}
