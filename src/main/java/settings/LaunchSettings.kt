/*
 * Mutable gamepad defaults. The bindings sit in a linked map, so iteration keeps the x-to-cr
 * order, and replacing an entry rebinds that button; opacity, scale and two flags follow.
 */
package settings

import android.view.KeyEvent

/** The `gamepad` settings section as the on-screen pad uses it. */
class LaunchSettings {
    /** Key code each pad button sends, by button name (x, y, z, a, b, c, l, r, cl, cr). */
    val keyCodes = linkedMapOf(
        "x" to KeyEvent.KEYCODE_Z, "y" to KeyEvent.KEYCODE_CTRL_LEFT, "z" to KeyEvent.KEYCODE_Q,
        "a" to KeyEvent.KEYCODE_X, "b" to KeyEvent.KEYCODE_SHIFT_LEFT, "c" to KeyEvent.KEYCODE_R,
        "l" to KeyEvent.KEYCODE_ENTER, "r" to KeyEvent.KEYCODE_ESCAPE,
        "cl" to KeyEvent.KEYCODE_F2, "cr" to KeyEvent.KEYCODE_F8
    )
    var btnOpacity = 50
    var btnScale = 100
    var diagonalMovement = false
    var hideGamepad = false
}
