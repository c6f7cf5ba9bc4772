/*
 * Handles a pick in the key-code dialog for the clKeyCode slot. The picked text is set on the
 * fragment's clKeyCodeButton. saveClKeyCode then stores the matching keyCodes entry in a
 * background coroutine.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class ClKeyCodeSelectListener(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val keyCodes: List<String>
) :
    Function3<MaterialDialog, Int, CharSequence, Unit> {

    /**
     * Both the button and the game come straight from the held fragment, so there is no view cast
     * and no fragment lookup.
     */
    override fun invoke(dialog: MaterialDialog, which: Int, text: CharSequence) {
        fragment.clKeyCodeButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            saveClKeyCode(settings, keyCodes, which, fragment.game)
        }
    }

}
