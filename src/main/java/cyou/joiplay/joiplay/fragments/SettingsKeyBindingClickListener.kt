/*
 * Lets the user rebind one gamepad key from a single-choice dialog of key names. The constructor's
 * choice picks the setting: 0 xKeyCode, 1 cKeyCode, 2 crKeyCode, 3 yKeyCode1, 4 aKeyCode1, 5
 * lKeyCode1, and anything else clKeyCode1. Each click reads the stored code to preselect its name,
 * then writes the picked code back into settingsRef.element.gamepad, the map shared through the
 * Ref with whoever built this listener. Most branches then have the fragment redraw the clicked
 * view's icon, size and offset from that map.
 */
package cyou.joiplay.joiplay.fragments

import android.view.KeyEvent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import utils.AppConfigUtils
import cyou.joiplay.commons.models.Settings
import kotlin.jvm.internal.Ref

/**
 * keyCodes holds names without the KEYCODE_ prefix, such as "Z". Preselection strips that prefix
 * before the lookup, and the saved value adds it back, so both depend on this form.
 */
class SettingsKeyBindingClickListener(
    private val fragment: SettingsFragment,
    private val keyCodes: ArrayList<String>,
    private val settingsRef: Ref.ObjectRef<Settings>,
    private val choice: Int,
) : View.OnClickListener {
    /**
     * view is the clicked button, and it is also the view whose icon is redrawn after a pick.
     */
    override fun onClick(view: View) {
        // A new dialog is built on every click, so its preselection always reflects the value
        // stored at that moment.
        when (choice) {
            0 -> {
                // requireContext throws if the fragment is no longer attached, so a click after
                // detach fails here.
                MaterialDialog(fragment.requireContext()).show {
                    // Example: a stored KEYCODE_Z becomes "KEYCODE_Z" and then "Z", whose index in
                    // keyCodes is checked. A missing key falls back to KEYCODE_Z. A name not in
                    // keyCodes gives -1, the library's default, so no row starts checked.
                    listItemsSingleChoice(items = keyCodes, initialSelection = keyCodes.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(
                                settingsRef.element.gamepad,
                                "xKeyCode",
                                KeyEvent.KEYCODE_Z
                            )
                        ).replace("KEYCODE_", "")
                    )) { _, _, text ->
                        settingsRef.element.gamepad["xKeyCode"] =
                            AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_$text"))
                        // The new code is written first, so the icon reads the new binding back
                        // from the gamepad map; it is passed as a decimal string.
                        fragment.updateIcon(view, AppConfigUtils.getInt(settingsRef.element.gamepad, "xKeyCode", KeyEvent.KEYCODE_Z).toString())
                        // Size and then offset are re-applied to the view from the gamepad map
                        // after the icon is swapped.
                        fragment.initializeIconSize(view, settingsRef.element.gamepad)
                        fragment.initializeIconOffset(view, settingsRef.element.gamepad)
                    }
                }
            }
            // Same flow as choice 0, bound to cKeyCode.
            1 -> {
                MaterialDialog(fragment.requireContext()).show {
                    listItemsSingleChoice(items = keyCodes, initialSelection = keyCodes.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(
                                settingsRef.element.gamepad,
                                "cKeyCode",
                                KeyEvent.KEYCODE_Z
                            )
                        ).replace("KEYCODE_", "")
                    )) { _, _, text ->
                        settingsRef.element.gamepad["cKeyCode"] =
                            AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${text}"))
                        fragment.updateIcon(view, AppConfigUtils.getInt(settingsRef.element.gamepad, "cKeyCode", KeyEvent.KEYCODE_Z).toString())
                        fragment.initializeIconSize(view, settingsRef.element.gamepad)
                        fragment.initializeIconOffset(view, settingsRef.element.gamepad)
                    }
                }
            }
            // Same flow, bound to crKeyCode.
            2 -> {
                MaterialDialog(fragment.requireContext()).show {
                    listItemsSingleChoice(items = keyCodes, initialSelection = keyCodes.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(
                                settingsRef.element.gamepad,
                                "crKeyCode",
                                KeyEvent.KEYCODE_Z
                            )
                        ).replace("KEYCODE_", "")
                    )) { _, _, text ->
                        settingsRef.element.gamepad["crKeyCode"] =
                            AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${text}"))
                        fragment.updateIcon(view, AppConfigUtils.getInt(settingsRef.element.gamepad, "crKeyCode", KeyEvent.KEYCODE_Z).toString())
                        fragment.initializeIconSize(view, settingsRef.element.gamepad)
                        fragment.initializeIconOffset(view, settingsRef.element.gamepad)
                    }
                }
            }

            // Bound to yKeyCode1; with no stored value the dialog preselects C.
            3 -> {
                MaterialDialog(fragment.requireContext()).show {
                    listItemsSingleChoice(items = keyCodes, initialSelection = keyCodes.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(
                                settingsRef.element.gamepad,
                                "yKeyCode1",
                                KeyEvent.KEYCODE_C
                            )
                        ).replace("KEYCODE_", "")
                    )) { _, _, text ->
                        settingsRef.element.gamepad["yKeyCode1"] =
                            AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${text}"))
                        fragment.updateIcon(view, AppConfigUtils.getInt(settingsRef.element.gamepad, "yKeyCode1", KeyEvent.KEYCODE_Z).toString())
                        fragment.initializeIconSize(view, settingsRef.element.gamepad)
                        fragment.initializeIconOffset(view, settingsRef.element.gamepad)
                    }
                }
            }

            // Bound to aKeyCode1; with no stored value the dialog preselects W.
            4 -> {
                MaterialDialog(fragment.requireContext()).show {
                    listItemsSingleChoice(items = keyCodes, initialSelection = keyCodes.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(
                                settingsRef.element.gamepad,
                                "aKeyCode1",
                                KeyEvent.KEYCODE_W
                            )
                        ).replace("KEYCODE_", "")
                    )) { _, _, text ->
                        settingsRef.element.gamepad["aKeyCode1"] =
                            AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${text}"))
                        fragment.updateIcon(view, AppConfigUtils.getInt(settingsRef.element.gamepad, "aKeyCode1", KeyEvent.KEYCODE_Z).toString())
                        fragment.initializeIconSize(view, settingsRef.element.gamepad)
                        fragment.initializeIconOffset(view, settingsRef.element.gamepad)
                    }
                }
            }
            // Bound to lKeyCode1, with Z as the fallback.
            5 -> {
                MaterialDialog(fragment.requireContext()).show {
                    listItemsSingleChoice(items = keyCodes, initialSelection = keyCodes.indexOf(
                        KeyEvent.keyCodeToString(
                            AppConfigUtils.getInt(
                                settingsRef.element.gamepad,
                                "lKeyCode1",
                                KeyEvent.KEYCODE_Z
                            )
                        ).replace("KEYCODE_", "")
                    )) { _, _, text ->
                        settingsRef.element.gamepad["lKeyCode1"] =
                            AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${text}"))
                        fragment.updateIcon(view, AppConfigUtils.getInt(settingsRef.element.gamepad, "lKeyCode1", KeyEvent.KEYCODE_Z).toString())
                        fragment.initializeIconSize(view, settingsRef.element.gamepad)
                        fragment.initializeIconOffset(view, settingsRef.element.gamepad)
                    }
                }
            }

            else -> {
                // Any other choice edits clKeyCode1. A pick here only stores the new code and
                // makes no icon, size or offset calls, so the clicked view is left as it was.
                MaterialDialog(fragment.requireContext()).show {

                    listItemsSingleChoice(
                        items = keyCodes,
                        initialSelection = keyCodes.indexOf(
                            KeyEvent.keyCodeToString(
                                AppConfigUtils.getInt(
                                    settingsRef.element.gamepad,
                                    "clKeyCode1",
                                    KeyEvent.KEYCODE_Z
                                )
                            ).replace("KEYCODE_", "")
                        )
                    ) { _, _, text ->
                        settingsRef.element.gamepad["clKeyCode1"] =
                            AppConfigUtils.primitiveOfInt(KeyCodeUtils.stringToKeyCode("KEYCODE_${text}"))
                    }
                }
            }
        }
    }
}
