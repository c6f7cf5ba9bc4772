/*
 * Maps game type strings to the engine app that plays them, sharing one EngineApp instance among
 * the types of one engine.
 */
package cyou.joiplay.joiplay.utilities

/**
 * The separate engine apps that play the game types this app does not play itself: package id,
 * name shown to the user and where to get the app. The one place these are kept.
 */
object EngineApps {
    class EngineApp(val packageName: String, val name: String, val downloadUrl: String)

    private val renpy = EngineApp("cyou.joiplay.renpy", "Ren'Py", "https://plugins.example/renpy")
    private val rpgMaker = EngineApp("cyou.joiplay.rpgmaker", "RPG Maker", "https://plugins.example/rpgmaker")
    private val kirikiri = EngineApp("cyou.joiplay.kirikiri", "Kirikiri", "https://plugins.example/kirikiri")
    private val artemis = EngineApp("cyou.joiplay.artemis", "Artemis", "https://plugins.example/artemis")
    private val nscripter = EngineApp("cyou.joiplay.nscripter", "NScripter", "https://plugins.example/nscripter")

    /**
     * Keys must match game type strings exactly, including case. For example "renpy", "renpy7" and
     * "renpy8" all give the same renpy object.
     */
    private val byType = mapOf(
        "renpy" to renpy,
        "renpy7" to renpy,
        "renpy8" to renpy,
        "rpgmxp" to rpgMaker,
        "rpgmvx" to rpgMaker,
        "rpgmvxace" to rpgMaker,
        "mkxp-z" to rpgMaker,
        "kirikiri2" to kirikiri,
        "artemis" to artemis,
        "nscripter" to nscripter
    )

    /**
     * Returns null for any type not listed, so callers must handle that case.
     */
    fun forType(type: String): EngineApp? = byType[type]
}
