/*
 * Draws a grey circle and turns touches on it into arrow-key presses and releases. Each down or
 * move computes the whole set of keys for the finger's offset from the view centre. hold() then
 * diffs that set against the keys held before, so listeners hear only changes: a release for each
 * dropped key and a press for each new one. JoiPad also uses directionKeys for controller sticks
 * and hats.
 */
package controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import cyou.joiplay.joipad.view.GamePadButton

/**
 * The direction pad: a touch off its centre holds the arrow keys of that direction (one of four,
 * or of eight with diagonal movement) and releases them when the finger moves on or lifts.
 */
class PadControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface PressListener {
        fun onPadPressed(keyCode: Int)
    }

    var pressListener: PressListener? = null
    var releaseListener: GamePadButton.ButtonReleaseListener? = null
    var diagonalMovement = false

    /**
     * Keys currently reported as pressed; only hold() changes it, which keeps it in step with the
     * listener calls.
     */
    private val held = mutableSetOf<Int>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The circle is centred and fills the shorter side.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The dead zone is a sixth of the shorter side, a third of the drawn radius: a 300×300
            // view ignores touches within 50 px of its centre.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                hold(directionKeys(event.x - width / 2f, event.y - height / 2f, minOf(width, height) / 6f, diagonalMovement))
            // Lifting the finger or a cancelled gesture releases every held key.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hold(emptySet())
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true
    }

    /**
     * Releases go out before presses, so moving from left to up reports left released and then up
     * pressed. With no listener set the calls are skipped, but held is still updated.
     */
    private fun hold(keys: Set<Int>) {
        (held - keys).forEach { releaseListener?.onPadReleased(it) }
        (keys - held).forEach { pressListener?.onPadPressed(it) }
        held.clear()
        held.addAll(keys)
    }

    companion object {
        /** Arrow keys for an offset (dx, dy) from the centre; within deadZone none. */
        fun directionKeys(dx: Float, dy: Float, deadZone: Float, diagonal: Boolean): Set<Int> {
            // Compares squared lengths, which avoids a square root; a point exactly on the
            // dead-zone circle counts as outside it.
            if (dx * dx + dy * dy < deadZone * deadZone) return emptySet()
            val keys = mutableSetOf<Int>()
            // A dx of 0 counts as right, and a dy of 0 counts as down.
            val horizontal = if (dx < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
            val vertical = if (dy < 0) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN
            val ax = Math.abs(dx)
            val ay = Math.abs(dy)
            // Example at (10, -3): 10 > 3×0.414 adds right, while 3 > 4.14 fails, so only right is
            // held. At (10, -5), 5 > 4.14 also adds up.
            if (diagonal) {
                // Within 22.5 degrees of an axis only that axis counts
                if (ax > ay * 0.414f) keys.add(horizontal)
                if (ay > ax * 0.414f) keys.add(vertical)
            } else {
                // Four-way mode: the larger axis wins, and a tie picks the horizontal key.
                keys.add(if (ax >= ay) horizontal else vertical)
            }
            return keys
        }
    }
}
