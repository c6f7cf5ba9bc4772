package cyou.joiplay.joiplay.utilities

/**
 * Process-wide session data shared through JoiPlay.gameSession: the names credited in the About
 * dialog.
 */
object GameSession {
    val names: List<String> = emptyList()
}
