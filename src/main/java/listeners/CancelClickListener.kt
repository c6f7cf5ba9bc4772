/*
 * A click listener that finishes the given activity, whichever view was clicked.
 */
package listeners

import android.app.Activity
import android.view.View

/** Cancel/close button of a screen: closes [activity]. */
class CancelClickListener(
    private val activity: Activity,
    @Suppress("unused") private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.finish()
    }
}
