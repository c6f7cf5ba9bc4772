/*
 * An AppCompat image button that carries the press and release listener interfaces used by the pad
 * code; setForegroundDrawableResource only sets the button's image.
 */
package cyou.joiplay.joipad.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/** An icon button of the on-screen pad. */
class GamePadButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    interface ButtonPressListener {
        fun onPadPressed(keyCode: Int)
    }

    interface ButtonReleaseListener {
        fun onPadReleased(keyCode: Int)
    }

    fun setForegroundDrawableResource(resId: Int) {
        setImageResource(resId)
    }
}
