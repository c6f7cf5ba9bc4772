package cyou.joiplay.joiplay.adapters

import androidx.recyclerview.widget.RecyclerView

class GameListSwipeCallback(private val listener: GameListSwipeListener) :
    androidx.recyclerview.widget.n.d_2() {

    /**
     * Always true, so the override below never turns dragging off.
     */
    val dragEnabled: Boolean = true

    interface GameListSwipeListener {
        fun onItemSwiped(viewHolder: GameListAdapter.GameViewHolder)
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun onItemSelected(viewHolder: GameListAdapter.GameViewHolder)
    }

    override fun a(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.a(recyclerView, viewHolder)
        // Only GameViewHolder instances reach the listener; other holder types are ignored.
        if (viewHolder is GameListAdapter.GameViewHolder) {
            listener.onItemSelected(viewHolder)
        }
    }

    override fun b(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {}

    override fun d(): Boolean = dragEnabled

    override fun f(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
        val fromPosition = viewHolder.position
        val toPosition = target.position
        listener.onItemMoved(fromPosition, toPosition)
    }

    // Notifies the listener for any state other than idle (0)
    override fun g(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Despite the listener name, this fires for drag and swipe states alike, not only swipes.
        if (actionState != 0 && viewHolder is GameListAdapter.GameViewHolder) {
            listener.onItemSwiped(viewHolder)
        }
    }

    override fun h(viewHolder: RecyclerView.ViewHolder) {}
}
