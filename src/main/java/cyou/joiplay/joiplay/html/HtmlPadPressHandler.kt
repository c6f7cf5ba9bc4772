/*
 * Forwards JoiPad key presses to the player's game web view as key-down events and closes the
 * activity when the pad finishes.
 */
package cyou.joiplay.joiplay.html

import android.app.Activity
import android.view.KeyEvent
import cyou.joiplay.joipad.JoiPad

class HtmlPadPressHandler(
    private val activity: Activity,
) : JoiPad.KeyPressListener,
    JoiPad.FinishListener {
    override fun onKeyPress(keyCode: Int) {
        activity.gameWebView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

    override fun onFinish() {
        activity.finish()
    }
}
