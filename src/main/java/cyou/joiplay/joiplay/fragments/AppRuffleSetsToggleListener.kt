/*
 * Shows or hides a collapsible settings section on each click. An open section goes to GONE and
 * the button spins back to 0 degrees. A closed one becomes VISIBLE and the button turns to 180
 * degrees, each over one second.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

class AppRuffleSetsToggleListener(
    private val toggleLayout: LinearLayout,
    private val toggleButton: ImageButton,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only VISIBLE counts as open, so an INVISIBLE layout is shown on the next click.
        if (toggleLayout.visibility == View.VISIBLE) {
            toggleButton.animate().rotation(0F).setDuration(1000).start()
            toggleLayout.visibility = View.GONE
        } else {
            toggleButton.animate().rotation(180F).setDuration(1000).start()
            toggleLayout.visibility = View.VISIBLE
        }
    }
}
