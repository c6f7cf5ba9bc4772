package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout

/**
 * This empties the title, the layout's text, and the icon and file labels. The dialog argument is
 * ignored.
 */
internal class ClearAddGameFieldsAction(private val fragment: LauncherFragment, private val layout: TextInputLayout) : (MaterialDialog) -> Unit {
    override operator fun invoke(it: MaterialDialog) {
        fragment.gameTitleLay.editText?.editableText?.clear()
        layout.editText?.editableText?.clear()
        fragment.gameIconText.text = ""
        fragment.gameFileText.text = ""

    }
}
