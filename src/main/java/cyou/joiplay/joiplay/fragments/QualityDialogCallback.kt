/*
 * Applies a choice from the Ruffle quality list. The chosen label is shown on the fragment's
 * quality button first. A background coroutine then writes the matching key under quality in the
 * ruffle settings and saves them for the fragment's game.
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

internal class QualityDialogCallback(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val qualityKeys: List<String>
) : (com.afollestad.materialdialogs.MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.ruffleQualityButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            // settings.element is read when the coroutine runs, so the Settings object the shared
            // reference holds at that moment is the one changed.
            settings.element.ruffle.put(
                "quality",
                AppConfigUtils.stringData(qualityKeys[index.coerceAtMost(qualityKeys.size - 1)])
            )
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
