/*
 * Starts as a one-column GridLayoutManager and sets spanCount inside onLayoutChildren. It does so
 * only when a positive width differs from lastWidth, whose starting -1 forces the first count.
 */
package cyou.joiplay.joiplay.views

import android.app.Activity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * A grid whose column count follows the list's width: as many columns of [itemWidth] pixels as
 * fit, at least one. The count is worked out again whenever the width changes.
 */
class GridListManager(activity: Activity, private val recyclerView: RecyclerView, private val itemWidth: Int) :
    GridLayoutManager(activity, 1) {

    private var lastWidth = -1

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // Before the manager is measured its own width can be 0, so the RecyclerView's width
        // stands in.
        val width = if (width > 0) width else recyclerView.width
        if (width > 0 && width != lastWidth) {
            lastWidth = width
            // Example: width 1080, no padding and itemWidth 300 give 3 columns; width 200 gives 0,
            // raised to 1. It is set before super so this pass already uses it.
            spanCount = if (itemWidth > 0) max(1, (width - paddingLeft - paddingRight) / itemWidth) else 1
        }
        super.onLayoutChildren(recycler, state)
    }
}
