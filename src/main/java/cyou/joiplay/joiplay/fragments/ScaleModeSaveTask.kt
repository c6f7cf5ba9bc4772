/*
 * Suspending helper that writes the scaleMode key chosen by index into the ruffle settings,
 * clamping the index to the last key, and then saves the settings with no game passed.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import utils.AppConfigUtils

internal suspend fun saveScaleMode(
    settings: Ref.ObjectRef<Settings>,
    scaleModeKeys: List<String>,
    index: Int
) {
    settings.element.ruffle.put(
        "scaleMode",
        AppConfigUtils.stringData(scaleModeKeys[index.coerceAtMost(scaleModeKeys.size - 1)])
    )
    SettingsFactory.save(settings.element, null)
}
