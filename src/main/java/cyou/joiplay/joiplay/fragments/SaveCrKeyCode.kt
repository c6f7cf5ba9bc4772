package cyou.joiplay.joiplay.fragments

import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal fun saveCrKeyCode(
    settings: Ref.ObjectRef<Settings>,
    keyCodes: List<String>,
    which: Int
) {
    val gamepad = settings.element.gamepad

    // which is one-based: which 1 stores KEYCODE_ plus keyCodes[0]; which 0 or beyond
    // keyCodes.size throws.
    gamepad["crKeyCode"] = PrimitiveData("KEYCODE_${keyCodes[which - 1]}")

    SettingsFactory.save(settings.element, null)
}
