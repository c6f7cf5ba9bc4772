package cyou.joiplay.joiplay.fragments

import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class KeyCodeDialogC(
    private val view: View,
    private val settings: Ref.ObjectRef<Settings>,
    private val keyCodes: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(
        materialDialog: MaterialDialog,
        numArg: Int,
        text: CharSequence
    ) {
        (view as Button).text = text
        CoroutineScope(Dispatchers.Default).launch {
            // numArg is one-based against keyCodes. For example, numArg 1 stores "KEYCODE_" +
            // keyCodes[0]. numArg 0 throws an index error inside the coroutine, not at the caller.
            settings.element.gamepad["cKeyCode1"] =
                PrimitiveData(StringBuilder("KEYCODE_").append(keyCodes[numArg - 1]).toString())
            // Saving after the write means the stored settings include this key.
            SettingsFactory.save(settings.element, null)
        }
    }
}
