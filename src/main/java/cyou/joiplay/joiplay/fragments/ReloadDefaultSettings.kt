package cyou.joiplay.joiplay.fragments

import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal fun reloadDefaultSettings(fragment: SettingsFragment, settings: Ref.ObjectRef<Settings>) {
    val defaultSettings = SettingsFactory.loadDefault()
    // The shared reference gets the defaults before they are saved for this fragment's game; the
    // app-wide copy only when no game is chosen.
    if (fragment.game == null) JoiPlay.settings = defaultSettings
    settings.element = defaultSettings
    SettingsFactory.save(defaultSettings, fragment.game)
}
