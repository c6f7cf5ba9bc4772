/*
 * Opens a single-choice dialog over options for one setting, chosen by index: 0 is the rpg font
 * scale, 1 to 7 are gamepad key codes, and any other value is the gamepad button opacity. Each
 * branch reads the current value through AppConfigUtils with its own default and preselects the
 * option with the same text. It then hands a listener for that setting the settings reference and
 * options.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View

import android.view.KeyEvent

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

import cyou.joiplay.commons.models.Settings

import utils.AppConfigUtils

import kotlin.jvm.internal.Ref

class SettingsOptionClickListener(val fragment: SettingsFragment, val options: ArrayList<String>, val settingsRef: Ref.ObjectRef<Settings>, val index: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Because index alone picks the setting, the caller must pair it with options in the
        // matching format: stored strings for 0, bare key names for 1 to 7, and numbers as text
        // otherwise.
        when (index) {
            0 -> MaterialDialog(fragment.requireContext()).show {
                // fontScale is compared as stored text, so "0.75" matches only an option spelled
                // exactly "0.75", not "0.750". If no option matches, indexOf gives -1.
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        AppConfigUtils.getString(
                            settingsRef.element.rpg,
                            "fontScale",
                            "0.75"
                        )
                    ),
                    selection = FontScaleSelectedListener(fragment, settingsRef, options)
                )
            }
            // When getInt returns the default KEYCODE_Z, keyCodeToString gives "KEYCODE_Z".
            // Stripping the prefix leaves "Z", so the option "Z" is preselected.
            1 -> MaterialDialog(fragment.requireContext()).show {
                // Key branches find the preselected row from the stored key code, given the
                // settings key and a default key code. Their choice handlers receive the clicked
                // view v.
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "yKeyCode", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = YKeyCodeSelectListener(v, settingsRef, options)
                )
            }
            // aKeyCode follows the same lookup. A code with no KEYCODE_ name comes back from
            // keyCodeToString as its number, and that matches only a numeric option.
            2 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "aKeyCode", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = AKeyCodeSelectListener(v, settingsRef, options)
                )
            }
            3 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "lKeyCode", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = LKeyCodeSelectListener(v, settingsRef, options)
                )
            }
            // Unlike the other key branches, this one passes the fragment to its listener, not the
            // clicked view.
            4 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "clKeyCode", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = ClKeyCodeSelectListener(fragment, settingsRef, options)
                )
            }
            // zKeyCode1 defaults to KEYCODE_V and bKeyCode1 to KEYCODE_A, where most key branches
            // use KEYCODE_Z. Keep each branch's own default when copying one.
            5 -> MaterialDialog(fragment.requireContext()).show {
                // With the default KEYCODE_V, the lookup searches options for "V".
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "zKeyCode1", KeyEvent.KEYCODE_V)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = ZKeyCode1SelectListener(v, settingsRef, options)
                )
            }
            // With the default KEYCODE_A, the lookup searches options for "A".
            6 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "bKeyCode1", KeyEvent.KEYCODE_A)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = BKeyCode1SelectListener(v, settingsRef, options)
                )
            }
            // rKeyCode1 returns to the KEYCODE_Z default, so its lookup starts from "Z".
            7 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(settingsRef.element.gamepad, "rKeyCode1", KeyEvent.KEYCODE_Z)
                        ).replace("KEYCODE_", "")
                    ),
                    selection = RKeyCode1SelectListener(v, settingsRef, options)
                )
            }
            else -> MaterialDialog(fragment.requireContext()).show {
                // Opacity is stored as an Int and turned into text for the search. The default 50
                // therefore matches the option "50", while an option written as "50%" would leave
                // indexOf at -1.
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        AppConfigUtils.getInt(
                            settingsRef.element.gamepad,
                            "btnOpacity",
                            50
                        ).toString()
                    ),
                    selection = OpacityDialogCallback(fragment, settingsRef, options)
                )
            }
        }
    }
}
