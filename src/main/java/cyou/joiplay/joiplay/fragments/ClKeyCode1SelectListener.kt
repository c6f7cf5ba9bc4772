/*
 * Handles a pick in the key list for gamepad slot clKeyCode1, setting the label on the fragment's
 * clKeyCodeButton1 and then writing and saving the key code in the shared Settings.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import utils.AppConfigUtils
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class ClKeyCode1SelectListener(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val keyCodes: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(
        dialog: MaterialDialog,
        index: Int,
        text: CharSequence
    ) {
        // This variant writes to the fragment's clKeyCodeButton1 instead of a passed view, so no Button
        // cast can fail here.
        fragment.clKeyCodeButton1.text = text
        // The coroutine runs on Dispatchers.Default, off the thread that changed the label.
        CoroutineScope(Dispatchers.Default).launch {
            // The picked key name is stored as its Android key code.
            settings.element.gamepad["clKeyCode1"] =
                AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${keyCodes[index]}"))
            // The game comes straight from the held fragment, so no view lookup is needed when the
            // coroutine runs.
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
