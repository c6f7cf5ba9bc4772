/*
 * Mutable holder of an HTML game's options; the initial values are the defaults that ConfigLoader
 * keeps whenever neither the settings nor configuration.json set a key.
 */
package config

/** What an HTML game is played with: the `html` and `app` settings sections and the game's configuration.json. */
class HtmlConfiguration {
    var cheats = true
    var copyText = false
    var debug = false
    var desktopMode = false
    var externalModules = false
    var screenTimeout = 0
    var updateCoreScript = false
    var usePIXI6 = false
    var uselocalsaves = true
    var webgl = false
    var useServer = false
    var downscaleBitmaps = true
    var transpileEnabled = false
}
