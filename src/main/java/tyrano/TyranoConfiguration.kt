/*
 * Mutable defaults: cheats on, screenTimeout 0, external modules off.
 */
package tyrano

/** What a TyranoBuilder game is played with: the `app`/`html` settings sections and the game's configuration.json. */
class TyranoConfiguration {
    var cheats = true
    var screenTimeout = 0
    var allowExternalModules = false
}
