/*
 * Maps a stored theme name to AppCompat's night mode, the activity style, optional dynamic colours
 * and a background tint. ThemeConfig is the stored form and can be serialised by
 * kotlinx.serialization and as a java.io.Serializable. A null config, or any theme name not
 * handled below, behaves like "default".
 */
package cyou.joiplay.commons.theme

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.DynamicColors
import cyou.joiplay.joiplay.R
import kotlinx.serialization.Serializable

/**
 * Applies the saved theme to an activity, before its views are made: "default" and "system"
 * follow the system's day/night setting, "day" and "night" force one, "amoled" is night on black,
 * and "wallpaper" takes the wallpaper's colours where the system offers them. The stored colour
 * tints the background of the day, night and AMOLED themes.
 */
object ThemeManager {
    @Serializable
    data class ThemeConfig(
        val theme: String = "default",
        val color: String = "",
        val secondaryColor: String = ""
    ) : java.io.Serializable {
        /** A theme by its position in [THEMES]: ThemeConfig(0) is the default theme. */
        constructor(index: Int) : this(THEMES[index])

        val themeKey: String get() = theme
    }

    /**
     * Order matters, because ThemeConfig(index) picks by position: index 4 is "night", and an
     * index outside 0..5 throws IndexOutOfBoundsException.
     */
    val THEMES = listOf("default", "system", "wallpaper", "day", "night", "amoled")

    fun applyTheme(activity: Activity, config: ThemeConfig?) {
        val theme = config?.theme ?: "default"
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                "day" -> AppCompatDelegate.MODE_NIGHT_NO
                "night", "amoled" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
        // Only amoled has its own style; wallpaper, day and night share AppTheme and differ only
        // by night mode or dynamic colours.
        activity.setTheme(if (theme == "amoled") R.style.AppTheme_Amoled else R.style.AppTheme)
        if (theme == "wallpaper") DynamicColors.applyToActivityIfAvailable(activity)
        val color = config?.color
        // The stored colour is read as "#" plus the saved hex, so "1a2b3c" gives #1a2b3c; it is
        // applied only for the three listed themes and only when non-empty.
        if (theme in listOf("day", "night", "amoled") && !color.isNullOrEmpty()) {
            // A colour parseColor cannot read is ignored, and the background stays as the theme
            // draws it.
            try {
                activity.window.decorView.setBackgroundColor(android.graphics.Color.parseColor("#$color"))
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    /**
     * Same as applyTheme.
     */
    fun apply(activity: Activity, config: ThemeConfig?) = applyTheme(activity, config)
}
