/*
 * Opens a single-choice dialog for one of three settings, chosen by index: 0 is the rpg vertical
 * screen alignment, 1 is the ruffle quality, and any other value is the ruffle load behavior.
 * values holds the rows shown and keys the matching stored strings at the same positions. The
 * selection listener for each setting gets the fragment, the settings reference and keys.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

import cyou.joiplay.commons.models.Settings

import utils.AppConfigUtils

import kotlin.jvm.internal.Ref

class SettingsChoiceClickListener(val fragment: SettingsFragment, val keys: List<String>, val settingsRef: Ref.ObjectRef<Settings>, val values: List<String>, val index: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            // Each branch preselects the row whose key equals the string that
            // AppConfigUtils.getString returns for the given default, and indexOf gives -1 when
            // that string is not in keys. For example, if keys is ["top-left", "top-center"] and
            // the default "top-center" comes back, row 1 of values is preselected.
            0 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = values,
                    initialSelection = keys.indexOf(
                        AppConfigUtils.getString(
                            settingsRef.element.rpg,
                            "verticalScreenAlign",
                            "top-center"
                        )
                    ),
                    selection = VerticalAlignSelectedListener(fragment, settingsRef, keys)
                )
            }
            1 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = values,
                    initialSelection = keys.indexOf(
                        AppConfigUtils.getString(settingsRef.element.ruffle, "quality", fragment.defaultQuality)
                    ),
                    selection = QualityDialogCallback(fragment, settingsRef, keys)
                )
            }
            else -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = values,
                    initialSelection = keys.indexOf(
                        AppConfigUtils.getString(settingsRef.element.ruffle, "loadBehavior", fragment.defaultLoadBehavior)
                    ),
                    selection = RuffleLoadBehaviorListener(fragment, settingsRef, keys)
                )
            }
        }
    }
}
