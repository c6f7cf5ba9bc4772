package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout

/**
 * This empties the title, the layout's text, and the icon and file labels. The dialog argument is
 * ignored. Built from two layouts, it clears only the title and version inputs.
 */
internal class ClearAddGameFieldsAction private constructor(
    private val fragment: LauncherFragment?,
    private val gameTitleLay: TextInputLayout?,
    private val layout: TextInputLayout,
) : (MaterialDialog) -> Unit {
    constructor(fragment: LauncherFragment, layout: TextInputLayout) : this(fragment, null, layout)

    constructor(gameTitleLay: TextInputLayout, gameVersionLay: TextInputLayout) : this(null, gameTitleLay, gameVersionLay)

    override operator fun invoke(it: MaterialDialog) {
        (fragment?.gameTitleLay ?: gameTitleLay)?.editText?.editableText?.clear()
        layout.editText?.editableText?.clear()
        if (fragment != null) {
            fragment.gameIconText.text = ""
            fragment.gameFileText.text = ""
        }
    }
}
