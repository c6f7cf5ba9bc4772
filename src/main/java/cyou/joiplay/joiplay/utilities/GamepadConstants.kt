package cyou.joiplay.joiplay.utilities

/**
 * Choices offered by the gamepad section of the settings screen.
 */
object GamepadConstants {

    /**
     * Key names as KeyEvent.keyCodeToString gives them, without the "KEYCODE_" prefix.
     */
    val keyCodes: ArrayList<String> = arrayListOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "ENTER", "ESCAPE", "SPACE", "TAB", "DEL",
        "SHIFT_LEFT", "SHIFT_RIGHT", "CTRL_LEFT", "CTRL_RIGHT", "ALT_LEFT", "ALT_RIGHT",
        "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT", "PAGE_UP", "PAGE_DOWN",
        "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"
    )

    /**
     * Button opacities in percent, stored as ints under "btnOpacity".
     */
    val opacities: ArrayList<String> = arrayListOf("10", "20", "30", "40", "50", "60", "70", "80", "90", "100")

    /**
     * Button scales in percent, stored as ints under "btnScale".
     */
    val scales: ArrayList<String> = arrayListOf("50", "75", "100", "125", "150", "175", "200")
}
