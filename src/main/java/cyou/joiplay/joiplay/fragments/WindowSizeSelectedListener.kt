/*
 * Single-choice callback for the window-size dialog. The chosen label appears on windowSizeButton
 * at once. A coroutine on the Default dispatcher then writes windowSizeValues[index] under rpg
 * windowSize and saves the shared settings for fragment.game; showButtonTexts later shows that
 * stored string directly.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import utils.AppConfigUtils

internal class WindowSizeSelectedListener internal constructor(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val windowSizeValues: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.windowSizeButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            settings.element.rpg["windowSize"] = AppConfigUtils.toPrimitiveData(windowSizeValues[index])
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
