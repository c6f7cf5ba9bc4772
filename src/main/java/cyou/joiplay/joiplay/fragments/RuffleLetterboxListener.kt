/*
 * List-dialog callback for the Ruffle letterbox option. It shows the chosen label on the
 * fragment's button right away. Then, on a Default-dispatcher coroutine, it stores the matching
 * key under "letterbox" in the shared settings' ruffle map and saves the settings for the
 * fragment's game.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import utils.AppConfigUtils

internal class RuffleLetterboxListener(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val letterboxKeys: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        // Set before the launch, so the label changes on the calling thread and the coroutine
        // touches only settings.
        fragment.ruffleLetterboxButton.setText(text)
        CoroutineScope(Dispatchers.Default).launch {
            val ruffle = settings.element.ruffle
            val lastIndex = letterboxKeys.size - 1
            // An index past the end is clamped to the last key. With three keys, index 5 gives
            // lastIndex 2 and picks letterboxKeys[2].
            val key = letterboxKeys[if (index > lastIndex) lastIndex else index]
            ruffle.put("letterbox", AppConfigUtils.toPrimitiveData(key))
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
