/*
 * Configures ItemTouchHelper so game list items can be dragged in any direction but not swiped
 * away, and passes drag events to a GameListSwipeListener. A drag begins on long press, since
 * dragEnabled is always true. When the drag starts, onSelectedChanged calls onItemSwiped. Each
 * time the dragged item passes over another, onMove calls onItemMoved. When the item is dropped,
 * clearView calls onItemSelected. Only GameViewHolder items reach the listener from the selection
 * and drop calls.
 */
package cyou.joiplay.joiplay.adapters

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class GameListSwipeCallback(private val listener: GameListSwipeListener) :
    ItemTouchHelper.Callback() {

    val dragEnabled: Boolean = true

    interface GameListSwipeListener {
        fun onItemSwiped(viewHolder: GameListAdapter.GameViewHolder)
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun onItemSelected(viewHolder: GameListAdapter.GameViewHolder)
    }

    /**
     * Runs once the gesture ends and ItemTouchHelper has reset the view's drag styling, so the
     * listener hears about the dropped item here.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is GameListAdapter.GameViewHolder) {
            listener.onItemSelected(viewHolder)
        }
    }

    /**
     * The swipe flags are 0, so no swipe gesture is offered and the empty onSwiped has nothing to
     * handle.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)

    override fun isLongPressDragEnabled(): Boolean = dragEnabled

    /**
     * Returning true tells ItemTouchHelper that the move was accepted, so the drag carries on from
     * the target's position.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val fromPosition = viewHolder.position
        val toPosition = target.position
        listener.onItemMoved(fromPosition, toPosition)
        return true
    }

    // Notifies the listener for any state other than idle
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is GameListAdapter.GameViewHolder) {
            listener.onItemSwiped(viewHolder)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
