/*
 * Drags a view with the finger along X, Y or both, and reports the slot and the view once the
 * finger lifts.
 */
package cyou.joiplay.joipad.util

import android.view.MotionEvent
import android.view.View

object ViewUtils {
    enum class GridMovement { X, Y, XY }

    interface GridTouchCallback {
        fun onGridMoved(slot: Int, view: View)
    }

    /** Drags the view along the allowed axes with the finger; when it lifts, the callback hears of the new place. */
    @JvmStatic
    fun handleGridTouch(view: View, event: MotionEvent, callback: GridTouchCallback, movement: GridMovement, slot: Int): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // event.x is relative to the view, so subtracting half its width keeps the view's
                // centre under the finger: a touch 10 px right of centre moves it 10 px right.
                if (movement != GridMovement.Y) view.x += event.x - view.width / 2f
                if (movement != GridMovement.X) view.y += event.y - view.height / 2f
            }
            MotionEvent.ACTION_UP -> callback.onGridMoved(slot, view)
        }
        return true
    }
}
