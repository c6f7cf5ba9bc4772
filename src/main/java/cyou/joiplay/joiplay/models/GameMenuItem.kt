package cyou.joiplay.joiplay.models

/** One entry of a game's popup menu: title and explanation, both string resource ids. */
data class GameMenuItem(val title: Int, val text: Int)
