/*
 * Toggles a collapsible settings section per click. A visible layout becomes GONE with the button
 * rotating back to 0 degrees. Otherwise the layout becomes VISIBLE and the button turns to 180
 * degrees, over one second.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

class PokeRenpySetsToggleListener(
    private val toggleLayout: LinearLayout,
    private val toggleButton: ImageButton,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The test is for VISIBLE only, so an INVISIBLE layout opens on the next click.
        if (toggleLayout.visibility == View.VISIBLE) {
            toggleButton.animate().rotation(0F).setDuration(1000).start()
            toggleLayout.visibility = View.GONE
        } else {
            toggleButton.animate().rotation(180F).setDuration(1000).start()
            toggleLayout.visibility = View.VISIBLE
        }
    }
}
