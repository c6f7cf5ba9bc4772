/*
 * Handles a pick in a key-code list dialog. The picked item's text is shown on the button.
 * saveCrKeyCode then writes the matching keyCodes entry into the shared settings in a coroutine on
 * Dispatchers.Default.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import androidx.fragment.app.findFragment
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class CrKeyCodeSelectListener(
    private val button: View,
    private val settings: Ref.ObjectRef<Settings>,
    private val keyCodes: List<String>

) :
    Function3<MaterialDialog, Int, CharSequence, Unit> {
    /**
     * which must be a valid index into keyCodes; the label is set before the coroutine starts, so
     * it changes even if the save fails.
     */
    override fun invoke(dialog: MaterialDialog, which: Int, text: CharSequence) {
        (button as Button).text = text
        CoroutineScope(Dispatchers.Default).launch {
            saveCrKeyCode(settings, keyCodes, which, button.findFragment<SettingsFragment>().game)
        }
    }
}
