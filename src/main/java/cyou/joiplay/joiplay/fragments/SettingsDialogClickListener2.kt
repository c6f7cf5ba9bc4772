package cyou.joiplay.joiplay.fragments

import android.view.View

import androidx.activity.o_2

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

import cyou.joiplay.commons.models.Settings

import utils.AppConfigUtils

import kotlin.jvm.internal.Ref

/**
 * index picks the setting that the dialog edits. Any index above 6, or below 0, falls to the else
 * branch and edits crKeyCode1.
 */
class SettingsDialogClickListener2(val fragment: SettingsFragment, val options: List<String>, val settingsRef: Ref.ObjectRef<Settings>, val index: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            // options holds the saved strings themselves, so the saved windowSize must match an
            // entry exactly. Otherwise indexOf gives -1, which is also the library's default of no
            // preselected row.
            0 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        AppConfigUtils.getString(
                            (settingsRef.element as Settings).rpg,
                            "windowSize",
                            "640x480"
                        )
                    ),
                    selection = WindowSizeChoice(fragment, settingsRef, options)
                )
            }
            1 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = options.indexOf(
                        AppConfigUtils.getString(
                            (settingsRef.element as Settings).rpg,
                            "speedUp",
                            "1"
                        )
                    ),
                    selection = SpeedUpChoice(fragment, settingsRef, options)
                )
            }
            // Key-binding branches get the preselected row from o_2.a, given the settings key, a
            // numeric default and a label string. Their choice handlers receive the clicked view
            // v, while the window size and speed-up handlers receive the fragment.
            2 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = o_2.a(
                        settingsRef.element as Settings,
                        "zKeyCode",
                        54,
                        "keyCodeToString(settings\u2026ode\",KeyEvent.KEYCODE_Z))",
                        "KEYCODE_",
                        options
                    ),
                    selection = ZKeyCodeChoice(v, settingsRef, options)
                )
            }
            3 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = o_2.a(
                        settingsRef.element as Settings,
                        "bKeyCode",
                        54,
                        "keyCodeToString(settings\u2026ode\",KeyEvent.KEYCODE_Z))",
                        "KEYCODE_",
                        options
                    ),
                    selection = BKeyCodeChoice(v, settingsRef, options)
               )
            }
            4 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = o_2.a(
                        settingsRef.element as Settings,
                        "rKeyCode",
                        54,
                        "keyCodeToString(settings\u2026ode\",KeyEvent.KEYCODE_Z))",
                        "KEYCODE_",
                        options
                    ),
                    selection = RKeyCodeChoice(v, settingsRef, options)
                )
            }
            // xKeyCode1 and cKeyCode1 pass 32 as the numeric default, where the other key branches
            // pass 54. Keep each branch's own default when copying one.
            5 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = o_2.a(
                        settingsRef.element as Settings,
                        "xKeyCode1",
                        32,
                        "keyCodeToString(settings\u2026de1\",KeyEvent.KEYCODE_D))",
                        "KEYCODE_",
                        options
                    ),
                    selection = XKeyCode1Choice(v, settingsRef, options)
                )
            }
            6 -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = o_2.a(
                        settingsRef.element as Settings,
                        "cKeyCode1",
                        32,
                        "keyCodeToString(settings\u2026de1\",KeyEvent.KEYCODE_D))",
                        "KEYCODE_",
                        options
                    ),
                    selection = CKeyCode1Choice(v, settingsRef, options)
                )
            }
            else -> MaterialDialog(fragment.requireContext()).show {
                listItemsSingleChoice(
                    items = options,
                    initialSelection = o_2.a(
                        settingsRef.element as Settings,
                        "crKeyCode1",
                        54,
                        "keyCodeToString(settings\u2026de1\",KeyEvent.KEYCODE_Z))",
                        "KEYCODE_",
                        options
                    ),
                    selection = CrKeyCode1Choice(v, settingsRef, options)
                )
            }
        }
    }
}
