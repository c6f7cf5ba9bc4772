/*
 * Dialog click callback that empties the fragment's selected type filter, then refreshes the type
 * button's label.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

class ClearTypeFilterHandler(
    private val fragment: LauncherFragment,
    private val setTypeBtnText: () -> Unit
) : (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        fragment.selectedTypes.clear()
        setTypeBtnText()
    }
}
