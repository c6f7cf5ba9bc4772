/*
 * Opens one of two settings dialogs from a button, picked by which constructor built the listener.
 * The constructors store their inputs in untyped keys and values fields that onClick casts back.
 * Kind 0 shows the Ruffle scale modes as a single-choice list. The stored mode is preselected, and
 * RuffleScaleModeListener handles the pick. The other kind shows a primary color palette,
 * preselects the fragment's current color and passes the choice to ThemeDialogCallback.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.color.colorChooser
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref
import utils.AppConfigUtils

class SettingsDialogClickListener: View.OnClickListener {
    constructor(
        fragment: SettingsFragment,
        scaleModeKeys: List<String>,
        settings: Ref.ObjectRef<Settings>,
        scaleModeValues: List<String>,
    ) {
        // keys holds the scale mode keys and values holds the labels shown for them.
        this.kind = 0
        this.fragment = fragment
        this.settings = settings
        this.keys = scaleModeKeys
        this.values = scaleModeValues
    }

    constructor(
        fragment: SettingsFragment,
        primaryColors: IntArray,
        themeConfig: ThemeManager.ThemeConfig,
        settings: Ref.ObjectRef<Settings>
    ) {
        // keys holds the color palette and values holds the theme config.
        this.kind = 1
        this.fragment = fragment
        this.settings = settings
        this.keys = primaryColors
        this.values = themeConfig
    }

    private val kind: Int
    private val fragment: SettingsFragment
    private val settings: Ref.ObjectRef<Settings>
    private val keys: Any
    private val values: Any

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val scaleModeKeys = keys as List<String>
                val scaleModeValues = values as List<String>

                val dialog = MaterialDialog(fragment.requireContext())
                // The labels are shown, but the preselected index comes from the keys, so both
                // lists must keep the same order. If the stored key sits at index 2 of the keys,
                // the third label is checked. When nothing is stored, the fragment's default mode
                // is used.
                dialog.listItemsSingleChoice(
                    items = scaleModeValues,
                    initialSelection = scaleModeKeys.indexOf(
                        AppConfigUtils.getString(
                            settings.element.ruffle,
                            "scaleMode",
                            fragment.defaultScaleMode
                        )
                    ),
                    selection = RuffleScaleModeListener(
                        fragment,
                        settings,
                        scaleModeKeys
                    )
                )
                dialog.show()
            }

            else -> {
                val primaryColors = keys as IntArray
                val themeConfig = values as ThemeManager.ThemeConfig

                val dialog = MaterialDialog(fragment.requireContext())
                dialog.title(R.string.primary_color)
                // Custom ARGB colors may be entered, but the alpha slider is hidden.
                dialog.colorChooser(
                    primaryColors,
                    initialSelection = fragment.themeBackgroundColor,
                    allowCustomArgb = true,
                    showAlphaSelector = false,
                    selection = ThemeDialogCallback(
                        themeConfig,
                        settings,
                        fragment
                    )
                )
                // This adds the choose button that confirms the color.
                dialog.positiveButton(R.string.choose)
                dialog.show()
            }
        }
    }
}
