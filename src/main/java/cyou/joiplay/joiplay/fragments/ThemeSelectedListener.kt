/*
 * Handles a theme picked from a list dialog. A Default-dispatcher coroutine builds a new theme
 * config from the chosen name, the fragment's current background color as hex, and the fixed
 * secondary "000000", then saves it for the fragment's game. Once that job ends, the fragment's
 * activity is finished and MainActivity is started in a new, cleared task.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.commons.theme.Colors
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ThemeSelectedListener(
    private val themeList: List<String>,
    private val fragment: SettingsFragment,
    private val settings: Ref.ObjectRef<Settings>
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        CoroutineScope(Dispatchers.Default).launch {
            // Math.min clamps an out-of-range index to the last theme. Index 4 with three themes
            // picks themeList[2].
            val theme = themeList[Math.min(index, themeList.size - 1)]
            val backgroundColor = Colors.toHex(fragment.themeBackgroundColor)
            settings.element.themeConfig = ThemeManager.ThemeConfig(theme, backgroundColor, "000000")
            SettingsFactory.save(settings.element, fragment.game)
        }.invokeOnCompletion {
            val intent = Intent(fragment.requireContext(), MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            fragment.requireActivity().finish()
            fragment.startActivity(intent)
        }
    }
}
