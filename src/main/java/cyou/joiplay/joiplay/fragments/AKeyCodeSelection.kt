package cyou.joiplay.joiplay.fragments

import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AKeyCodeSelection(private val view: View, private val settings: Ref.ObjectRef<Settings>, private val keyCodes: MutableList<String>) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        (view as Button).text = text

        // The label updates at once; the settings write and save run off the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            // The dialog index is one ahead of keyCodes: index 3 stores KEYCODE_ plus keyCodes[2],
            // and index 0 has no entry.
            settings.element.gamepad["aKeyCode1"] = PrimitiveData("KEYCODE_${keyCodes[index - 1]}")
            SettingsFactory.save(settings.element, null)
        }
    }
}
