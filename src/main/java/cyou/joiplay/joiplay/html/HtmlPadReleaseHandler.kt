/*
 * Forwards JoiPad key presses and releases to the player's game web view as matching key-down and
 * key-up events, with no finish handling.
 */
package cyou.joiplay.joiplay.html

import android.app.Activity
import android.view.KeyEvent
import cyou.joiplay.joipad.JoiPad

class HtmlPadReleaseHandler(
    private val activity: Activity,
) : JoiPad.KeyReleaseListener,
    JoiPad.KeyPressListener {
    override fun onKeyRelease(keyCode: Int) {
        activity.gameWebView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    override fun onKeyPress(keyCode: Int) {
        activity.gameWebView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }
}
