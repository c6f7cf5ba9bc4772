/*
 * Applies a choice from the Ruffle renderer list. The fragment's renderer button shows the chosen
 * label straight away. A background coroutine then stores the matching key as backend in the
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

internal class RendererDialogCallback(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val rendererKeys: List<String>
) : (com.afollestad.materialdialogs.MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.ruffleRendererButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            // With two keys, index 4 is clamped to 1, so the last renderer key is stored.
            settings.element.ruffle.put(
                "backend",
                AppConfigUtils.stringData(rendererKeys[index.coerceAtMost(rendererKeys.size - 1)])
            )
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
