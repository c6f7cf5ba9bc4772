/*
 * Handles the positive click of a custom-font file dialog. When a file is selected, its absolute
 * path goes into the rpg section under customFont, and the shared settings are saved at once for
 * the fragment's game.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.selectedFile
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import utils.AppConfigUtils

internal class CustomFontFileSelectedListener internal constructor(
    private val settings: Ref.ObjectRef<Settings>,
    private val fragment: SettingsFragment
) : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        if (dialog.selectedFile() != null) {
            settings.element.rpg["customFont"] = AppConfigUtils.toPrimitiveData(dialog.selectedFile()?.absolutePath ?: "")
            SettingsFactory.save(settings.element, fragment.game)
        }
    }
}
