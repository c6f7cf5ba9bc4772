/*
 * Builds a new theme config that keeps themeConfig's theme and secondary color but replaces its
 * middle color with color as hex, puts it into the shared settings, and saves them for game.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.commons.theme.Colors
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal fun applyThemeColor(
    themeConfig: ThemeManager.ThemeConfig,
    color: Int,
    settings: Ref.ObjectRef<Settings>,
    game: Game?
) {
    settings.element.themeConfig =
        ThemeManager.ThemeConfig(
            themeConfig.theme,
            Colors.toHex(color),
            themeConfig.secondaryColor
        )
    SettingsFactory.save(settings.element, game)
}
