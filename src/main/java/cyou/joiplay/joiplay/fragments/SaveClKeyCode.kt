/*
 * Binds one gamepad slot. The name at keyCodes[which] gets a "KEYCODE_" prefix and is resolved to
 * a key code. The code is stored under clKeyCode, and the settings are persisted.
 */
package cyou.joiplay.joiplay.fragments

import utils.AppConfigUtils
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal fun saveClKeyCode(
    settings: Ref.ObjectRef<Settings>,
    keyCodes: List<String>,
    which: Int,
    game: Game?
) {
    val gamepad = settings.element.gamepad

    // The picked key name is stored as its Android key code.
    gamepad["clKeyCode"] = AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${keyCodes[which]}"))

    // Saving the whole settings object comes after the assignment; a which outside keyCodes throws
    // before anything is saved.
    SettingsFactory.save(settings.element, game)
}
