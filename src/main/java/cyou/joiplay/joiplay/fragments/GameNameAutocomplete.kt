/*
 * Fills the game title field's dropdown with titles from GameDB and attaches a GameNameWatcher
 * that receives the full entries. Loading runs on the calling thread, and view setup is then
 * posted to the main looper.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.GameDB
import cyou.joiplay.joiplay.utilities.GameEntry

internal fun LauncherFragment.setupGameNameAutocomplete(layout: TextInputLayout) {
    // The database is read before posting, on whatever thread calls this.
    val entries = GameDB.loadGames(requireContext())
    val titles = entries.map { it.title }

    // Views may only be touched on the main thread.
    Handler(Looper.getMainLooper()).post {
        setupAutocomplete(this, titles, entries, layout)
    }
}

private fun setupAutocomplete(fragment: LauncherFragment, titles: List<String>, entries: List<GameEntry>, layout: TextInputLayout) {
    // Titles keep the order of entries, so titles[i] names entries[i].
    val adapter: ArrayAdapter<String> = ArrayAdapter(fragment.requireContext(), R.layout.autocomplete_list_item, titles)

    (fragment.gameTitleLay.editText as? AutoCompleteTextView)?.setAdapter(adapter)

    // Suggestions appear only if editText is an AutoCompleteTextView, but the watcher is attached
    // to any editText. The views come from gameTitleLay, while the watcher is given the layout
    // parameter.
    fragment.gameTitleLay.editText?.addTextChangedListener(
        GameNameWatcher(layout, fragment, entries)
    )
}
