/*
 * Clears the custom font. On the dialog callback, the rpg customFont entry is overwritten with an
 * empty-string primitive, and the shared settings are saved immediately for the fragment's game.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import utils.AppConfigUtils

internal class CustomFontResetListener(
    private val settings: Ref.ObjectRef<Settings>,
    private val fragment: SettingsFragment
) : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        settings.element.rpg["customFont"] = AppConfigUtils.toPrimitiveData("")
        SettingsFactory.save(settings.element, fragment.game)
    }
}
