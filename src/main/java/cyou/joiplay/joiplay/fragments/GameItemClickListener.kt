/*
 * Handles taps in a game list whose first row stands for no game. A newly tapped position updates
 * the fragment's selected position and game, then asks the fragment to apply that game's settings
 * on the main thread.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import android.view.View
import android.widget.AdapterView

import cyou.joiplay.commons.models.Game

class GameItemClickListener(val fragment: SettingsFragment, val games: List<Game>) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.d("SettingsFragment", "Index: $position")
        // Tapping the row that is already selected does nothing, so settings are not applied
        // again.
        if (fragment.selectedGamePosition != position) {
            fragment.selectedGamePosition = position
            // Position 0 means no game, the rest map to games[position - 1]
            fragment.game = if (position > 0) {
                // For example, position 3 selects games[2].
                games[position - 1]
            } else {
                null
            }
            fragment.applySettingsOnMain(fragment.game)
        }
    }

}
