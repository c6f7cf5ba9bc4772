package cyou.joiplay.joiplay.fragments

import kotlinx.coroutines.Dispatchers
import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsKeyDialog19(private val view : View, private val settings : Ref.ObjectRef<Settings>, private val keyCodes : MutableList<String>) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        (view as Button).text = text
        // The label changes at once, but the gamepad map edit and the save of the shared Settings
        // run later, inside the coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            val gamepad = settings.element.gamepad
            // Dialog positions run one ahead of keyCodes: position 3 stores "KEYCODE_" +
            // keyCodes[2] under "xKeyCode", and position 0 has no entry.
            gamepad["xKeyCode"] = PrimitiveData("KEYCODE_${keyCodes[index - 1]}")
            SettingsFactory.save(settings.element, null)
        }
    }
}
