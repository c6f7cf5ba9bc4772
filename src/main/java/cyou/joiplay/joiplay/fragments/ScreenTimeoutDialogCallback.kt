/*
 * Handles a pick in the screen-timeout list: it puts the chosen label on the button, then on a
 * background coroutine stores the label's mapped timeout as screenTimeout and saves the settings
 * for the fragment's game.
 */
package cyou.joiplay.joiplay.fragments

import utils.AppConfigUtils
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ScreenTimeoutDialogCallback(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val timeoutMap: Map<String, Int>,
) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.screenTimeoutButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            // A label missing from timeoutMap stores 0.
            settings.element.app.put(
                "screenTimeout",
                AppConfigUtils.primitiveOfInt(timeoutMap[text] ?: 0)
            )
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
