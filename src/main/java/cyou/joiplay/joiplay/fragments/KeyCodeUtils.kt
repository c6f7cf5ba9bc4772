/*
 * Maps key names to Android key codes through KeyEvent.
 */
package cyou.joiplay.joiplay.fragments

import android.view.KeyEvent

object KeyCodeUtils {
    /**
     * "KEYCODE_Z" to KeyEvent.KEYCODE_Z; an unknown name gives KEYCODE_UNKNOWN (0).
     */
    fun stringToKeyCode(name: String): Int = KeyEvent.keyCodeFromString(name)
}
