/*
 * Expands or collapses a gamepad settings section when clicked. Hiding sets GONE and rotates the
 * button back to 0 degrees. Showing sets VISIBLE and rotates it to 180 degrees, each animation
 * lasting one second.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

class GamepadGameSetsToggleListener(
    private val toggleLayout: LinearLayout,
    private val toggleButton: ImageButton,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Any state other than VISIBLE, including INVISIBLE, is treated as closed.
        if (toggleLayout.visibility == View.VISIBLE) {
            toggleButton.animate().rotation(0F).setDuration(1000).start()
            toggleLayout.visibility = View.GONE
        } else {
            toggleButton.animate().rotation(180F).setDuration(1000).start()
            toggleLayout.visibility = View.VISIBLE
        }
    }
}
