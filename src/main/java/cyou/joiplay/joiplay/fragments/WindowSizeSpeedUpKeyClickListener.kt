/*
 * Opens a single-choice dialog for one per-game setting, chosen by index. Index 0 edits rpg
 * windowSize, 1 edits rpg speedUp, and 2 to 6 and else edit gamepad key codes. Each branch reads
 * the current value from settingsRef.element to preselect a row, then hands the pick to a listener
 * that writes and saves the same shared Settings. The fragment supplies the dialog context, so it
 * must be attached when the click arrives, since requireContext throws otherwise.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View

import android.view.KeyEvent

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

import cyou.joiplay.commons.models.Settings

import utils.AppConfigUtils

import kotlin.jvm.internal.Ref

/**
 * index picks the setting that the dialog edits. Any index above 6, or below 0, falls to the else
 * branch and edits crKeyCode1.
 */
class WindowSizeSpeedUpKeyClickListener(val fragment: SettingsFragment, val options: List<String>, val settingsRef: Ref.ObjectRef<Settings>, val index: Int) :
    View.OnClickListener {
    /**
     * Builds a new MaterialDialog on every click and caches nothing between clicks, so the
     * preselected row always comes from the current contents of settingsRef.
     */
    override fun onClick(v: View) {
        // index is fixed when the listener is built, so one instance always opens the same dialog.
        // Each settings row needs its own instance, with an options list that suits that index.
        when (index) {
            // options holds the saved strings themselves, so the saved windowSize must match an
            // entry exactly. Otherwise indexOf gives -1, which is also the library's default of no
            // preselected row.
            0 -> MaterialDialog(fragment.requireContext()).show {
                // The dialog rows are options themselves, so a row index handed to the selection
                // listener indexes the same list the listener receives.
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        AppConfigUtils.getString(
                            settingsRef.element.rpg,
                            "windowSize",
                            "640x480"
                        )
                    ),
                    selection = WindowSizeSelectedListener(fragment, settingsRef, options)
                )
            }
            // Worked example: with options "1" to "5", a stored speedUp of "3" gives indexOf 2, so
            // the third row is preselected, and an unset value falls back to "1", which is row 0.
            1 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        AppConfigUtils.getString(
                            settingsRef.element.rpg,
                            "speedUp",
                            "1"
                        )
                    ),
                    selection = SpeedUpSelectedListener(fragment, settingsRef, options)
                )
            }
            // Key-binding branches find the preselected row from the stored key code, given the
            // settings key and a default key code. Their choice handlers receive the clicked view
            // v, while the window size and speed-up handlers receive the fragment.
            2 -> MaterialDialog(fragment.requireContext()).show {
                // keyCodeToString turns a code into a name such as "KEYCODE_Z", and stripping the
                // prefix leaves "Z". For a row to be preselected, options must hold bare key names
                // like "Z". The select listeners put "KEYCODE_" back before converting a picked
                // name to a code, so the name goes back and forth the same way.
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "zKeyCode", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = ZKeyCodeSelectListener(v, settingsRef, options)
                )
            }
            // The bKeyCode and rKeyCode branches differ from branch 2 only in the settings key and
            // in the select listener they pass.
            3 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "bKeyCode", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = BKeyCodeSelectListener(v, settingsRef, options)
               )
            }
            4 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "rKeyCode", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = RKeyCodeSelectListener(v, settingsRef, options)
                )
            }
            // xKeyCode1 and cKeyCode1 pass KEYCODE_D as the default, where the other key branches
            // pass KEYCODE_Z. Keep each branch's own default when copying one.
            5 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "xKeyCode1", KeyEvent.KEYCODE_D)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = XKeyCode1SelectListener(v, settingsRef, options)
                )
            }
            // Same pattern as branch 5, for cKeyCode1 with its own listener.
            6 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "cKeyCode1", KeyEvent.KEYCODE_D)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = CKeyCode1SelectListener(v, settingsRef, options)
                )
            }
            else -> MaterialDialog(fragment.requireContext()).show {
                // The stored value is read when the click happens. A pick made just before may not
                // show yet, because the select listeners write it inside a coroutine.
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "crKeyCode1", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = CrKeyCode1SelectListener(v, settingsRef, options)
                )
            }
        }
    }
}
