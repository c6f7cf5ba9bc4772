/*
 * Applies a choice from the button-scale list. The label appears on the fragment's scale button
 * right away. A Default-dispatcher coroutine then stores the matching value as btnScale in the
 * gamepad settings and saves them for the fragment's game.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import utils.AppConfigUtils

internal class ScaleDialogCallback(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val scaleValues: List<String>
) : (com.afollestad.materialdialogs.MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.btnScaleButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            // The clamped entry is parsed with toInt, so an entry that is not a decimal integer
            // throws NumberFormatException inside the coroutine.
            val newScale = scaleValues[index.coerceAtMost(scaleValues.size - 1)].toInt()
            settings.element.gamepad.put("btnScale", AppConfigUtils.intData(newScale))
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
