/*
 * Sorts games by descending score, counting games missing from the map as 0.
 */
package cyou.joiplay.joiplay.adapters

import cyou.joiplay.commons.models.Game

class GameScoreComparator<T>(private val scores: Map<Game, Int>): Comparator<T> {
	override fun compare(a: T, b: T): Int {
		// Arguments are swapped for descending order: a=5, b=2 gives compareValues(2, 5) < 0, so a
		// sorts first.
		return compareValues(scores[b as Game] ?: 0, scores[a as Game] ?: 0)
	}
}
