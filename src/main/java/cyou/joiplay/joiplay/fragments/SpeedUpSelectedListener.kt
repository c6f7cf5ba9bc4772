/*
 * Single-choice callback for the speed-up dialog. It shows the chosen label on speedUpButton at
 * once. A coroutine on the Default dispatcher then writes speedUpValues[index] under rpg speedUp
 * and saves the shared settings for fragment.game, so index must lie within speedUpValues.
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

internal class SpeedUpSelectedListener internal constructor(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val speedUpValues: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.speedUpButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            settings.element.rpg["speedUp"] = AppConfigUtils.toPrimitiveData(speedUpValues[index])
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
