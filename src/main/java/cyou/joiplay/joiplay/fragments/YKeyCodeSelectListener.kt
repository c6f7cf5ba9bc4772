/*
 * Writes a picked key into gamepad "yKeyCode" of the shared Settings and saves it. It is the
 * internal, unsuffixed counterpart of YKeyCode1SelectListener, and the shown text and stored code
 * come from the same row.
 */
package cyou.joiplay.joiplay.fragments

import kotlinx.coroutines.Dispatchers
import android.view.View
import androidx.fragment.app.findFragment
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import utils.AppConfigUtils
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class YKeyCodeSelectListener(private val view : View, private val settings : Ref.ObjectRef<Settings>, private val keyCodes : List<String>) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    /**
     * index is the picked row of a dialog built from keyCodes, so keyCodes[index] is the name
     * shown in that row.
     */
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        (view as Button).text = text
        // Only the label is set right away; writing "yKeyCode" into the shared Settings and saving
        // it happen later, inside the coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            // Example: a row name "Y" becomes "KEYCODE_Y", which KeyCodeUtils turns back into the
            // key code stored here.
            val gamepad = settings.element.gamepad
            // The picked key name is stored as its Android key code.
            gamepad["yKeyCode"] = AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${keyCodes[index]}"))
            // Saves for the game of the SettingsFragment found from the button, so the button must
            // still be attached when this runs.
            SettingsFactory.save(settings.element, view.findFragment<SettingsFragment>().game)
        }
    }
}
