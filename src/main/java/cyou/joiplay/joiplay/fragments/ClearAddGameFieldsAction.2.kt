package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout

/**
 * Clears the title and version input fields.
 *
 * @property gameTitleLay the text input layout for the game title
 * @property gameVersionLay the text input layout for the game version
 */
class ClearAddGameFieldsAction(
    private val gameTitleLay: TextInputLayout,
    private val gameVersionLay: TextInputLayout
) : Function1<MaterialDialog, Unit> {
    /**
     * The dialog argument is unused. Null-safe calls skip a layout without an edit text.
     */
    override fun invoke(it: MaterialDialog) {
        gameTitleLay.editText?.editableText?.clear()
        gameVersionLay.editText?.editableText?.clear()
    }
}
