/*
 * Single-choice callback for the vertical alignment dialog. The label goes on
 * verticalScreenAlignButton immediately. A Default-dispatcher coroutine then stores
 * verticalScreenAlignmentKeys[index], not the shown label, under rpg verticalScreenAlign, so
 * showButtonTexts can map the key back to a label, and saves for fragment.game.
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

internal class VerticalAlignSelectedListener internal constructor(
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>,
    private val verticalScreenAlignmentKeys: List<String>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.verticalScreenAlignButton.text = text
        CoroutineScope(Dispatchers.Default).launch {
            settings.element.rpg["verticalScreenAlign"] = AppConfigUtils.toPrimitiveData(verticalScreenAlignmentKeys[index])
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
