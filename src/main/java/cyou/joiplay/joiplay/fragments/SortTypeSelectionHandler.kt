/*
 * Multi-choice callback that replaces the type filter with the checked labels, then updates the
 * type button's text.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

class SortTypeSelectionHandler(
    private val fragment: LauncherFragment,
    private val setTypeBtnText: () -> Unit
) : (MaterialDialog, IntArray, List<CharSequence>) -> Unit {

    override fun invoke(dialog: MaterialDialog, indices: IntArray, items: List<CharSequence>) {
        // A new list is built each time, so checking nothing leaves an empty filter.
        fragment.selectedTypes = items.map { it.toString() }.toMutableList()
        setTypeBtnText()
    }
}
