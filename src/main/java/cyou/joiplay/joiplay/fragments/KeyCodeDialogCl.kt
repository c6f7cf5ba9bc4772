package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class KeyCodeDialogCl(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val keyCodes: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(
        materialDialog: MaterialDialog,
        numArg: Int,
        text: CharSequence
    ) {
        // This variant writes to the fragment's clButton1 instead of a passed view, so no Button
        // cast can fail here.
        fragment.clButton1.text = text
        CoroutineScope(Dispatchers.Default).launch {
            // numArg is one-based: numArg 1 stores "KEYCODE_" + keyCodes[0]. numArg 0 throws on
            // the background thread.
            settings.element.gamepad["clKeyCode1"] =
                PrimitiveData(StringBuilder("KEYCODE_").append(keyCodes[numArg - 1]).toString())
            SettingsFactory.save(settings.element, null)
        }
    }
}
