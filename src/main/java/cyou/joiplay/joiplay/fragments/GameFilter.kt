/*
 * Rebuilds the launcher's visible game list from the adapter's full list. It can save the chosen
 * sort key, then restores adapter.games from originalGames and sorts it. It keeps only games whose
 * type matches the selected type labels. For a non-blank search query, it keeps games whose fuzzy
 * title score reaches 70 and orders them by that score. typeIdsByLabel turns the localized labels
 * from R.array.types into the type ids stored on each game, and the progress dialog passed in is
 * dismissed once filtering ends.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.GameScoreComparator
import cyou.joiplay.joiplay.models.SettingsFactory
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import utils.AppConfigUtils

/** Maps the localized type labels to their internal type ids. */
internal fun typeIdsByLabel(context: Context): Map<String, String> {
    // Positions matter: the array must hold at least 11 labels in exactly this order, and a
    // shorter array throws IndexOutOfBoundsException.
    val supportedTypes = context.resources.getStringArray(R.array.types).asList()
    return mapOf(
        supportedTypes[0] to "renpy",
        supportedTypes[1] to "rpgmxp",
        supportedTypes[2] to "rpgmvx",
        supportedTypes[3] to "rpgmvxace",
        supportedTypes[4] to "rpgmmv",
        supportedTypes[5] to "rpgmmz",
        supportedTypes[6] to "mkxp-z",
        supportedTypes[7] to "html",
        supportedTypes[8] to "tyrano",
        supportedTypes[9] to "construct",
        supportedTypes[10] to "flash",
    )
}

fun LauncherFragment.applyGameFilter(
    cbSorting: MaterialCheckBox,
    tilSearch: TextInputLayout,
    progressDialog: Ref.ObjectRef<MaterialDialog>
) {
    // The sort key is written to app settings only when the checkbox is ticked; otherwise it
    // applies to this pass alone.
    if (cbSorting.isChecked) {
        val settings: Settings = JoiPlay.settings
        settings.app["sort"] = AppConfigUtils.toSettingString(this.sortKey)
        SettingsFactory.save(settings, null)
    }

    this.searchQuery = tilSearch.editText?.text?.toString() ?: ""

    // Every call starts again from originalGames, so earlier type or search filters do not pile
    // up.
    adapter.games.clear()
    adapter.games.addAll(0, adapter.originalGames)
    adapter.notifyDataSetChanged()

    val context = requireContext()
    adapter.sortBy(context, this.sortKey)

    val types = typeIdsByLabel(context)
    val checkTypes = mutableListOf<String?>()
    // A label missing from the map adds null, which matches no game type.
    for (t in this.selectedTypes) {
        checkTypes.add(types[t])
    }
    // An empty type selection leaves the sorted list unfiltered by type.
    if (checkTypes.isNotEmpty()) {
        val filteredGames = mutableListOf<Game>()
        for (g in adapter.games) {
            if (!checkTypes.contains(g.type)) {
                filteredGames.add(g)
            }
        }

        adapter.games.removeAll(filteredGames)
        adapter.notifyDataSetChanged()
    }

    if (searchQuery.isNotBlank()) {
        val query = searchQuery

        val threshold = 70

        // Score each game by how closely its title matches the query (0..100, exact word hits weighted higher)
        val scores = mutableMapOf<Game, Int>()
        for (game in adapter.games) {
            val title = game.title
            val titleLower = title.lowercase(Locale.ROOT)
            val queryLower = query.lowercase(Locale.ROOT)
            // A substring hit scores 100 outright. Otherwise each non-blank query word takes its
            // best similarity against the title words, a perfect word counts as 120, and the sum
            // is averaged over the non-blank query words. Example: query "final fantsy" against
            // "Final Fantasy X": final scores 100 and counts as 120, fantsy vs fantasy has
            // distance 1 and scores 83, and (120+83)/2 rounds to 102, so scores can exceed 100.
            val score = if (titleLower.contains(queryLower)) {
                100
            } else {
                val titleWords = title.lowercase(Locale.ROOT).split(" ")
                val queryWords = queryLower.split(" ")
                val scoredWords = mutableMapOf<String, Int>()
                for (word in queryWords) {
                    if (word.isBlank()) continue
                    var maxScore = 0
                    for (titleWord in titleWords) {
                        if (titleWord.isBlank()) continue
                        val distance = when {
                            titleWord == word -> 0
                            titleWord.isBlank() -> word.length
                            word.isBlank() -> titleWord.length
                            else -> {
                                // This is a Levenshtein table: dp[i][j] is the edit distance
                                // between the first i characters of titleWord and the first j of
                                // word. The first row and column are seeded with i and j for the
                                // empty prefixes.
                                val dp = Array(titleWord.length + 1) { IntArray(word.length + 1) }
                                for (i in 0..titleWord.length) dp[i][0] = i
                                for (j in 0..word.length) dp[0][j] = j
                                for (i in 1..titleWord.length) {
                                    for (j in 1..word.length) {
                                        val cost = if (titleWord[i - 1] == word[j - 1]) 0 else 1
                                        dp[i][j] = minOf(
                                            dp[i - 1][j] + 1,      // deletion
                                            dp[i][j - 1] + 1,      // insertion
                                            dp[i - 1][j - 1] + cost // substitution
                                        )
                                    }
                                }
                                dp[titleWord.length][word.length]
                            }
                        }
                        // Similarity drops below zero when the distance exceeds the query word's
                        // length, but maxScore starts at 0, so such title words add nothing.
                        val sim = ((word.length - distance).toFloat() / word.length * 100)
                        val wordScore = sim.roundToInt()
                        if (wordScore > maxScore) maxScore = wordScore
                    }
                    scoredWords[word] = maxScore
                }
                val sortedWordScores = scoredWords.values.sortedDescending()
                    .take(queryWords.filter { it.isNotBlank() }.size)

                val total = sortedWordScores.sumOf { v ->
                    if (v == 100) (v * 1.2).roundToInt() else v
                }

                val count = queryWords.filter { it.isNotBlank() }.size
                (total.toFloat() / count.toFloat()).roundToInt()
            }
            scores[game] = score
        }

        val toRemove = mutableListOf<Game>()
        for (game in adapter.games) {
            val score = scores[game] ?: 0
            if (score < threshold) {
                toRemove.add(game)
            }
        }
        adapter.games.removeAll(toRemove)

        // The score order replaces the sortKey order only when a search query is active.
        if (adapter.games.size > 1) {
            adapter.games.sortWith(GameScoreComparator(scores))
        }
        adapter.notifyDataSetChanged()
    }

    // The dialog is dismissed only after the list has reached its final state.
    progressDialog.element.dismiss()
}
