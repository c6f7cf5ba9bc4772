package cyou.joiplay.joiplay.fragments

import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref

internal fun reloadDefaultSettings(fragment: SettingsFragment, settings: Ref.ObjectRef<Settings>) {
    val defaultSettings = SettingsFactory.loadDefault()
    // The app-wide copy and the shared reference both get the defaults before they are saved for
    // this fragment's game.
    JoiPlay.settings = defaultSettings
    settings.element = defaultSettings
    SettingsFactory.save(defaultSettings, fragment.game)
}
