/*
 * Keeps the launcher fragment's shared gameEntry in step with a search field, rewriting it in
 * place after each edit. An exact, case-insensitive title match copies that entry's id, title and
 * version and builds an icon address from its id. With no match, the typed text becomes the title
 * and the id is derived from it.
 */
package cyou.joiplay.joiplay.fragments

import android.text.Editable
import android.text.TextWatcher
import cyou.joiplay.joiplay.utilities.GameEntry
import cyou.joiplay.joiplay.utilities.LauncherUtils

class GameSearchWatcher(private val fragment: LauncherFragment) : TextWatcher {
    /**
     * Only afterTextChanged acts; the other two callbacks are empty.
     */
    override fun beforeTextChanged(
        charSequence: CharSequence?, start: Int, count: Int, after: Int
    ) {
    }

    override fun onTextChanged(
        charSequence: CharSequence?, start: Int, before: Int, count: Int
    ) {
    }

    override fun afterTextChanged(editable: Editable?) {
        val gameEntry = fragment.gameEntry
        gameEntry.id = ""
        val matchingEntries = ArrayList<GameEntry>()

        // Each entry's title is tested against the typed text, ignoring case. Only the first match is
        // used, so list order decides which entry wins.
        fragment.gameEntries.forEach { entry ->
            if (entry.title.equals(editable?.toString(), ignoreCase = true)) {
                matchingEntries.add(entry)
            }
        }

        if (matchingEntries.isNotEmpty()) {
            val entry = matchingEntries[0]

            gameEntry.id = entry.id.toString()
            gameEntry.title = entry.title
            gameEntry.version = entry.version
            gameEntry.icon = cyou.joiplay.joiplay.utilities.HttpUtils.serverUrl("https://games.example/f95/image/" + entry.id + "/icon.webp")
        } else {
            // A null editable matches no title above, lands here and gives an empty title.
            gameEntry.title = editable?.toString() ?: ""
            gameEntry.id = LauncherUtils.toId(gameEntry.title)
            gameEntry.version = ""
            gameEntry.icon = ""
        }
    }
}
