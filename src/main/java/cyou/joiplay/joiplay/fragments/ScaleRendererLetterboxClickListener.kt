/*
 * Opens one of three single-choice dialogs on a settings button click. The dialog is chosen by
 * choice: 0 for the button scale in gamepad settings, 1 for the ruffle backend, anything else for
 * ruffle letterbox. Each dialog shows values, preselects the entry whose key matches the current
 * setting, and leaves the write to a callback that maps the picked index back through keys.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import utils.AppConfigUtils
import cyou.joiplay.commons.models.Settings
import kotlin.jvm.internal.Ref

/**
 * keys and values are parallel. values are shown, and keys[index] is stored, so both lists need
 * the same length and order.
 */
class ScaleRendererLetterboxClickListener(
    private val fragment: SettingsFragment,
    private val keys: List<String>,
    private val settingsRef: Ref.ObjectRef<Settings>,
    private val values: List<String>,
    private val choice: Int
) : View.OnClickListener {
    /**
     * The clicked view is not used; each click builds a new dialog from the fragment's context.
     */
    override fun onClick(view: View) {
        // Any choice other than 0 or 1, such as 2, opens the letterbox list.
        when (choice) {
            0 -> {
                // E.g. keys ["50", "100"] with no btnScale stored reads 100, finds "100" at index
                // 1, and preselects values[1].
                MaterialDialog(fragment.requireContext()).show {
                    // btnScale is read as an int, default 100, and looked up as its decimal
                    // string, e.g. "100". The picked entry is written back as an int.
                    listItemsSingleChoice(
                        items = values,
                        initialSelection = keys.indexOf(
                            AppConfigUtils.getInt(
                                settingsRef.element.gamepad,
                                "btnScale",
                                100
                            ).toString()
                        ),
                        selection = ScaleDialogCallback(fragment, settingsRef, keys)
                    )
                }
            }
            // The backend is read as a string, falling back to fragment.defaultRenderer. A value
            // not in keys gives indexOf -1.
            1 -> {
                MaterialDialog(fragment.requireContext()).show {
                    // An initialSelection of -1 leaves no item selected in the list.
                    listItemsSingleChoice(
                        items = values,
                        initialSelection = keys.indexOf(
                            AppConfigUtils.getString(
                                settingsRef.element.ruffle, "backend", fragment.defaultRenderer
                            )
                        ),
                        selection = RendererDialogCallback(fragment, settingsRef, keys)
                    )
                }
            }
            else -> {
                // The letterbox choice works the same way, with fragment.defaultLetterbox as the
                // fallback. The selected key is stored under "letterbox" in ruffle.
                MaterialDialog(fragment.requireContext()).show {
                    // keys here must contain fragment.defaultLetterbox for an unset letterbox to
                    // show as selected.
                    listItemsSingleChoice(
                        items = values,
                        initialSelection = keys.indexOf(
                            AppConfigUtils.getString(
                                settingsRef.element.ruffle, "letterbox", fragment.defaultLetterbox
                            )
                        ),
                        selection = RuffleLetterboxListener(fragment, settingsRef, keys)
                    )
                }
            }
        }
    }
}
