/*
 * Single-choice callback for the font-scale dialog. The chosen label goes on the fragment's button
 * straight away. A coroutine on the Default dispatcher then stores fontScaleValues[index] under
 * rpg fontScale and saves the shared settings for fragment.game, so index must fall within
 * fontScaleValues.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import utils.AppConfigUtils

internal class FontScaleSelectedListener internal constructor(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val fontScaleValues: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.fontScaleButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            settings.element.rpg["fontScale"] = AppConfigUtils.toPrimitiveData(fontScaleValues[index])
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
