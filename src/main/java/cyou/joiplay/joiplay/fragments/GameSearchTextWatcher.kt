/*
 * Rebuilds the dropdown of a search field after every edit. Entries whose searchText matches the
 * typed text become the suggestions, listed by their label in the order of items.
 */
package cyou.joiplay.joiplay.fragments

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.GameEntry

class GameSearchTextWatcher(
    private val layout: TextInputLayout,
    private val fragment: LauncherFragment,
    private val items: List<GameEntry>
) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(text: Editable?) {
        // The match is whole-text equality that ignores case, not a prefix or substring match:
        // typing "abc" keeps an entry whose searchText is "ABC" but drops one whose searchText is
        // "abcd".
        val filtered: List<GameEntry> = items.filter { it.searchText.equals(text?.toString(), ignoreCase = true) }
        val names: List<String> = filtered.map { it.label }

        val adapter = ArrayAdapter(
            fragment.requireContext(),
            R.layout.autocomplete_list_item,
            names
        )

        (layout.editText as? AutoCompleteTextView)?.setAdapter(adapter)
    }
}
