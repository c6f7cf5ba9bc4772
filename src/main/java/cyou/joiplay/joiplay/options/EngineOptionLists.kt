/*
 * Builds, for each engine, the list of OptionItem defaults that the per-game settings dialog
 * shows. Each list is a getter that calls listOf on every read, so every read gives fresh
 * OptionItem objects, and a dialog changing their mutable value leaves later reads untouched. The
 * switch and choice helpers fix the ControlType, and only choice items carry a choices list. mv
 * and mz are shown after html, which itself mixes the "html" and "rpg" sections. A key can appear
 * in several lists, as "cheats" does in renpy, rpgMaker and mz, each under its own parent section.
 */
package cyou.joiplay.joiplay.options

import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.options.Options.ControlType
import cyou.joiplay.joiplay.options.Options.OptionItem
import cyou.joiplay.joiplay.utilities.GameConstants

/**
 * The option lists of each engine for the per-game settings dialog, built from the keys of the
 * settings sections (SettingsFactory defaults). The values here are the defaults; the dialog
 * replaces them with the stored ones.
 */
class EngineOptionLists {
    var game: Game? = null

    /**
     * Makes a SWITCH item whose value is a Boolean default. parent names the settings section
     * where the key is stored, and it need not match the list's engine. In rpgMaker, pokefix,
     * inorifix, pokeinput and disableautotiles go to "essentials", and in html, copyText and debug
     * go to "rpg". Moving an item to another list does not change where it is stored; only parent
     * does.
     */
    private fun switch(key: String, value: Boolean, title: Int, description: Int, parent: String) =
        OptionItem(key, value, title, description, parent, ControlType.SWITCH)

    /**
     * Makes a LIST_CHOICE item whose value is a String default taken from choices. For example,
     * speedUp defaults to "1" out of "1" to "5", and windowSize defaults to "640x480", the same
     * fallback WindowSizeSpeedUpKeyClickListener uses when it reads that key. The one FILE_CHOOSER
     * item, customFont, is built with the OptionItem constructor directly, because neither helper
     * makes that control type.
     */
    private fun choice(key: String, value: String, title: Int, description: Int, parent: String, choices: List<String>) =
        OptionItem(key, value, title, description, parent, ControlType.LIST_CHOICE, choices)

    /** Ren'Py. */
    val renpy: List<OptionItem> get() = listOf(
        switch("cheats", true, R.string.option_cheats, R.string.option_cheats_text, "renpy"),
        switch("renpy_autosave", false, R.string.option_renpy_autosave, R.string.option_renpy_autosave_text, "renpy"),
        switch("renpy_hw_video", true, R.string.option_renpy_hw_video, R.string.option_renpy_hw_video_text, "renpy"),
        switch("renpy_phonesmallvariant", false, R.string.option_renpy_phonesmallvariant, R.string.option_renpy_phonesmallvariant_text, "renpy")
    )

    /** RPG Maker XP, VX, VX Ace and mkxp-z. */
    val rpgMaker: List<OptionItem> get() = listOf(
        switch("cheats", true, R.string.option_cheats, R.string.option_cheats_text, "rpg"),
        switch("useRuby18", true, R.string.option_use_ruby18, R.string.option_use_ruby18_text, "rpg"),
        switch("smoothScaling", true, R.string.option_smooth_scaling, R.string.option_smooth_scaling_text, "rpg"),
        switch("vsync", false, R.string.option_vsync, R.string.option_vsync_text, "rpg"),
        switch("frameSkip", false, R.string.option_frame_skip, R.string.option_frame_skip_text, "rpg"),
        switch("solidFonts", false, R.string.option_solid_fonts, R.string.option_solid_fonts_text, "rpg"),
        switch("pathCache", false, R.string.option_path_cache, R.string.option_path_cache_text, "rpg"),
        switch("prebuiltPathCache", true, R.string.option_prebuilt_path_cache, R.string.option_prebuilt_path_cache_text, "rpg"),
        choice("windowSize", "640x480", R.string.option_window_size, R.string.option_window_size_text, "rpg", GameConstants.RESOLUTIONS),
        choice("speedUp", "1", R.string.option_speed_up, R.string.option_speed_up_text, "rpg", listOf("1", "2", "3", "4", "5")),
        choice("fontScale", "0.75", R.string.option_font_scale, R.string.option_font_scale_text, "rpg", GameConstants.ZOOM_LEVELS),
        OptionItem("customFont", "", R.string.option_custom_font, R.string.option_custom_font_text, "rpg", ControlType.FILE_CHOOSER),
        switch("pokefix", true, R.string.option_pokefix, R.string.option_pokefix_text, "essentials"),
        switch("inorifix", true, R.string.option_inorifix, R.string.option_inorifix_text, "essentials"),
        switch("pokeinput", false, R.string.option_pokeinput, R.string.option_pokeinput_text, "essentials"),
        switch("disableautotiles", true, R.string.option_disableautotiles, R.string.option_disableautotiles_text, "essentials")
    )

    /** Every game of the HTML player: RPG Maker MV/MZ, HTML, Construct and TyranoBuilder. */
    val html: List<OptionItem> get() = listOf(
        switch("uselocalsaves", true, R.string.option_uselocalsaves, R.string.option_uselocalsaves_text, "html"),
        switch("webgl", true, R.string.option_webgl, R.string.option_webgl_text, "html"),
        switch("useServer", false, R.string.option_use_server, R.string.option_use_server_text, "html"),
        switch("desktopMode", false, R.string.option_desktop_mode, R.string.option_desktop_mode_text, "html"),
        switch("copyText", false, R.string.option_copy_text, R.string.option_copy_text_text, "rpg"),
        switch("debug", false, R.string.option_debug, R.string.option_debug_text, "rpg")
    )

    /** RPG Maker MV, after [html]. */
    val mv: List<OptionItem> get() = listOf(
        switch("usePIXI6", false, R.string.option_use_pixi6, R.string.option_use_pixi6_text, "rpg")
    )

    /** RPG Maker MZ, after [html]. */
    val mz: List<OptionItem> get() = listOf(
        switch("cheats", true, R.string.option_cheats, R.string.option_cheats_text, "rpg")
    )

    /** Flash (Ruffle). */
    val flash: List<OptionItem> get() = listOf(
        choice("backend", "opengl", R.string.option_ruffle_backend, R.string.option_ruffle_backend_text, "ruffle", listOf("opengl", "vulkan")),
        choice("quality", "high", R.string.option_ruffle_quality, R.string.option_ruffle_quality_text, "ruffle", listOf("low", "medium", "high", "best")),
        choice("scaleMode", "showall", R.string.option_ruffle_scale_mode, R.string.option_ruffle_scale_mode_text, "ruffle", listOf("showall", "noborder", "exactfit", "noscale")),
        choice("letterbox", "on", R.string.option_ruffle_letterbox, R.string.option_ruffle_letterbox_text, "ruffle", listOf("on", "off", "fullscreen")),
        choice("loadBehavior", "streaming", R.string.option_ruffle_load_behavior, R.string.option_ruffle_load_behavior_text, "ruffle", listOf("streaming", "delayed", "blocking"))
    )
}
