/*
 * Applies a choice from the button-opacity list. The chosen label goes on the fragment's opacity
 * button at once. A Default-dispatcher coroutine then stores the matching value as btnOpacity in
 * the gamepad settings and saves them for the fragment's game.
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

internal class OpacityDialogCallback(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val opacityValues: List<String>
) : (com.afollestad.materialdialogs.MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.btnOpButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            // An index past the end is clamped to the last value: with three entries, index 5
            // reads opacityValues[2].
            val newOpacity = opacityValues[index.coerceAtMost(opacityValues.size - 1)].toInt()
            settings.element.gamepad.put("btnOpacity", AppConfigUtils.intData(newOpacity))
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
