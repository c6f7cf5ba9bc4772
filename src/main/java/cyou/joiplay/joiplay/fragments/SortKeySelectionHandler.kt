/*
 * List callback that stores the chosen sort label as the fragment's sort key and shows it on the
 * sort button.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton

class SortKeySelectionHandler(
    private val fragment: LauncherFragment,
    private val sortingButton: MaterialButton
) : (MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        // The index is ignored, and the visible label itself becomes the key.
        fragment.sortKey = text.toString()
        sortingButton.text = fragment.sortKey
    }
}
