package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs when the theme dialog's selection is confirmed, with color being the chosen colour passed to
 * applyThemeColor.
 */
internal class ThemeDialogCallback(
    private val themeConfig: ThemeManager.ThemeConfig,
    private val settings: Ref.ObjectRef<Settings>,
    private val fragment: SettingsFragment,
) : (MaterialDialog, Int) -> Unit {
    override fun invoke(materialDialog: MaterialDialog, color: Int) {
        // The completion handler runs whether the job finishes normally, fails or is cancelled.
        CoroutineScope(Dispatchers.Default).launch {
            applyThemeColor(themeConfig, color, settings, fragment.game)
        }.invokeOnCompletion(ReturnToMainActivity(fragment))
    }
}
