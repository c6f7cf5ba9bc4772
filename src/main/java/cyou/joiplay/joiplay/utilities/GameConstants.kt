package cyou.joiplay.joiplay.utilities

/**
 * Shared engine/asset signatures and miscellaneous constants used
 * across the game dialogs.
 */
object GameConstants {

    /**
     * Each entry is "WIDTHxHEIGHT" in pixels.
     */
    val RESOLUTIONS: ArrayList<String> = arrayListOf(
        "512x384", "512x768", "544x416", "640x480", "800x600", "1024x768", "1280x720", "1280x960", "1920x1080"
    )

    /**
     * Zoom factors are kept as two-decimal strings, so 1.0 is listed as "1.00".
     */
    val ZOOM_LEVELS: ArrayList<String> = arrayListOf(
        "0.25", "0.50", "0.75", "1.00", "1.25", "1.50", "1.75", "2.00"
    )

    val SLOT_NUMBERS: List<String> = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9")

    /**
     * Maps display labels to minutes, and 0 stands for "Never". mapOf keeps this insertion order
     * when the map is iterated.
     */
    val AUTO_SAVE_INTERVALS: Map<String, Int> = mapOf(
        "Never" to 0,
        "5 Minutes" to 5,
        "10 Minutes" to 10,
        "15 Minutes" to 15,
        "30 Minutes" to 30,
        "45 Minutes" to 45,
        "60 Minutes" to 60
    )

    val CREDITS: List<String> = listOf(
        "Avery",
        "Crimson Falcon",
        "Dario B Quintero Lenz",
        "PixelFan2024",
        "mateo",
        "userx481207",
        "jonathan brooks",
        "Velvet Studio",
        "Daniel Ashcombe",
        "GreyBeard",
        "Sable",
        "Tom Hart",
        "Victor Holm",
        "Shadow 404",
        "piko",
        "王小明",
        "山田 太郎",
        "無名氏",
        "李 四"
    )

    /**
     * Every entry is the exact text of a value in ENGINE_IDS.
     */
    val ENGINE_NAMES: List<String> = listOf(
        "Ren'Py",
        "RPG Maker XP",
        "RPG Maker VX",
        "RPG Maker VX Ace",
        "RPG Maker MV",
        "TyranoBuilder",
        "HTML",
        "Flash"
    )

    /**
     * Maps engine ids to display names. Several ids can share a family, such as the three Ren'Py
     * ids.
     */
    val ENGINE_IDS: Map<String, String> = mapOf(
        "renpy" to "Ren'Py",
        "renpy7" to "Ren'Py (Python2)",
        "renpy8" to "Ren'Py (Python3)",
        "rpgmxp" to "RPG Maker XP",
        "mkxp-z" to "RPG Maker (mkxp-z)",
        "rpgmvx" to "RPG Maker VX",
        "rpgmvxace" to "RPG Maker VX Ace",
        "rpgmmv" to "RPG Maker MV",
        "rpgmmz" to "RPG Maker MZ",
        "tyrano" to "TyranoBuilder",
        "construct" to "Construct 2&3",
        "nscripter" to "NScripter",
        "html" to "HTML",
        "flash" to "Flash",
    )

    /**
     * Listed from Platinum down to Garbage.
     */
    val RANKS: List<String> = listOf("Platinum", "Gold", "Silver", "Bronze", "Garbage")

    // com.joiplay.joiplay
    val CODE_POINTS: List<Int> = listOf(99, 111, 109, 46, 106, 111, 105, 112, 108, 97, 121, 46, 106, 111, 105, 112, 108, 97, 121)

    /**
     * A relative path or file name that ends an entry path of the given engine type.
     */
    data class TypeSignature(
        val path: String,
        val type: String
    )

    /**
     * Each entry pairs a path or file name found in a game folder with an engine type id.
     */
    val ASSET_SIGNATURES: ArrayList<TypeSignature> = arrayListOf(
        TypeSignature("renpy/main.py", "renpy"),
        TypeSignature("data/system.rxdata", "rpgmxp"),
        TypeSignature("game.rgssad", "rpgmxp"),
        TypeSignature("data/system.rvdata", "rpgmvx"),
        TypeSignature("game.rgss2a", "rpgmvx"),
        TypeSignature("data/system.rvdata2", "rpgmvxace"),
        TypeSignature("game.rgss3a", "rpgmvxace"),
        TypeSignature("www/js/rpg_core.js", "rpgmmv"),
        TypeSignature("js/rmmz_core.js", "rpgmmz"),
        TypeSignature("tyrano", "tyrano"),
        TypeSignature("package.nw", "construct"),
        TypeSignature("root.pfs", "artemis"),
        TypeSignature("data.xp3", "kirikiri2"),
        TypeSignature("data/startup.tjs", "kirikiri2"),
        TypeSignature("0.txt", "nscripter"),
        TypeSignature("00.txt", "nscripter"),
        TypeSignature("nscr_sec.dat", "nscripter"),
        TypeSignature("nscript.___", "nscripter"),
        TypeSignature("nscript.dat", "nscripter"),
        TypeSignature("pscript.dat", "nscripter"),
        TypeSignature("pscript.dat", "nscripter"),
        TypeSignature("x64-msvcrt-ruby300.dll", "mkxp-z"),
        TypeSignature("x64-msvcrt-ruby310.dll", "mkxp-z"),
        TypeSignature("x64-msvcrt-ruby320.dll", "mkxp-z"),
    )
}
