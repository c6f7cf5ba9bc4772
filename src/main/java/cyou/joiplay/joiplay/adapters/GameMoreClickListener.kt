package cyou.joiplay.joiplay.adapters

import android.view.View
import android.widget.ImageButton
import cyou.joiplay.commons.models.Game

/**
 * Despite the parameter name, a view holder is passed in. The menu is shown through that holder's
 * adapter, anchored at moreButton.
 */
class GameMoreClickListener(private val adapter: GameListAdapter.GameViewHolder, private val moreButton: ImageButton, private val game: Game): View.OnClickListener {
	override fun onClick(v: View?) {
		adapter.adapter.showMoreMenu(adapter, moreButton, game)
	}
}
