/*
 * Mirrors the title field into the launcher fragment's gameEntry on every edit.
 */
package cyou.joiplay.joiplay.fragments

import android.text.Editable
import android.text.TextWatcher
import cyou.joiplay.joiplay.utilities.LauncherUtils

/**
 * Only afterTextChanged does work, so each edit is handled once, after it is applied.
 */
class GameTitleWatcher(private val fragment: LauncherFragment) : TextWatcher {
    override fun beforeTextChanged(
        charSequence: CharSequence?, start: Int, count: Int, after: Int
    ) {
    }

    override fun onTextChanged(
        charSequence: CharSequence?, start: Int, before: Int, count: Int
    ) {
    }

    /**
     * Keeps the id derived from the title on every edit; a null editable gives an empty title.
     * Version and icon are left as they were.
     */
    override fun afterTextChanged(editable: Editable?) {
        val gameEntry = fragment.gameEntry
        gameEntry.title = editable?.toString() ?: ""
        // The id is recomputed from the new title, so clearing the field gives the id of an empty
        // title.
        gameEntry.id = LauncherUtils.toId(gameEntry.title)
    }
}
