/*
 * Copies the version field into the launcher fragment's gameEntry after each edit.
 */
package cyou.joiplay.joiplay.fragments

import android.text.Editable
import android.text.TextWatcher

/**
 * Both the before and on-change callbacks are empty; afterTextChanged sees the finished text.
 */
class GameVersionWatcher(private val fragment: LauncherFragment) : TextWatcher {
    override fun beforeTextChanged(
        charSequence: CharSequence?, start: Int, count: Int, after: Int
    ) {
    }

    override fun onTextChanged(
        charSequence: CharSequence?, start: Int, before: Int, count: Int
    ) {
    }

    /**
     * Only the version is written here; title and id keep whatever the other watchers set. A null
     * editable gives an empty string.
     */
    override fun afterTextChanged(editable: Editable?) {
        fragment.gameEntry.version = editable?.toString() ?: ""
    }
}
