package cyou.joiplay.joiplay.adapters

import android.view.View
import android.widget.ImageButton
import cyou.joiplay.commons.models.Game

/**
 * The menu is shown through the holder's adapter, anchored at moreButton.
 */
class GameMoreClickListener(private val holder: GameListAdapter.GameViewHolder, private val moreButton: ImageButton, private val game: Game): View.OnClickListener {
	override fun onClick(v: View?) {
		holder.adapter.showMoreMenu(holder, moreButton, game)
	}
}
