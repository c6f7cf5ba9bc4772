/*
 * Handles a pick in the key list for gamepad slot cKeyCode1: the Button shows the picked text at
 * once, and a background coroutine writes the key code into the shared Settings and saves them for
 * the SettingsFragment's game.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import androidx.fragment.app.findFragment
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import utils.AppConfigUtils
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * keyCodes needs an entry for each dialog item, in the same order; "X" at the picked index is
 * stored as the code of KEYCODE_X.
 */
internal class CKeyCode1SelectListener(
    private val view: View,
    private val settings: Ref.ObjectRef<Settings>,
    private val keyCodes: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(
        dialog: MaterialDialog,
        index: Int,
        text: CharSequence
    ) {
        (view as Button).text = text
        CoroutineScope(Dispatchers.Default).launch {
            // The picked key name is stored as its Android key code.
            settings.element.gamepad["cKeyCode1"] =
                AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${keyCodes[index]}"))
            // Saving after the write means the stored settings include this key.
            SettingsFactory.save(settings.element, view.findFragment<SettingsFragment>().game)
        }
    }
}
