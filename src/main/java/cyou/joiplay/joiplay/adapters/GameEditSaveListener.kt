/*
 * Saves the edited game from a details dialog. onClick copies the title and version fields into
 * their shared refs. It builds a new Game that keeps the original id, folder, exec file and scoped
 * flag. It writes that Game into a copy of the loaded game map, saves the map and publishes it on
 * JoiPlay. Then it replaces the row in the adapter list and navigates to the launcher. The icon
 * and type refs are filled by the dialog's other listeners and are read here as they stand at
 * click time.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.GameMapLoader
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.jvm.internal.Ref

class GameEditSaveListener(private val gameTitle: Ref.ObjectRef<String?>, private val titleLayout: TextInputLayout,
						   private val gameVersion: Ref.ObjectRef<String?>, private val versionLayout: TextInputLayout,
						   private val game: Game, private val gameIcon: Ref.ObjectRef<String?>,
						   private val gameType: Ref.ObjectRef<String?>, private val viewHolder: GameListAdapter.GameViewHolder,
						   private val adapter: GameListAdapter, private val context: Context, private val dialog: MaterialDialog
): View.OnClickListener {
	override fun onClick(v: View) {
		val items: MutableList<Game> = adapter.games
		// A field with no EditText yields an empty title, while an unreadable version field leaves
		// the version null.
		gameTitle.element = titleLayout.editText?.text?.toString() ?: ""
		gameVersion.element = versionLayout.editText?.text?.toString()
		val newGame = Game(
			gameTitle.element ?: "", game.id, game.folder, game.execFile,
			gameIcon.element, gameVersion.element, gameType.element ?: game.type, game.scoped
		)
		// The loaded entries are copied into a new LinkedHashMap. put then replaces this id's
		// entry in place, keeping its iteration position, or appends it if the id was absent.
		val gameMap = GameMap(LinkedHashMap(GameMapLoader.load().map).apply { put(game.id, newGame) })
		gameMap.save()
		JoiPlay.gameMap = gameMap
		try {
			// adapterPosition is -1 when the holder is not bound. The early return then leaves the
			// dialog open, although the map has already been saved above.
			val index = viewHolder.adapterPosition
			if (index < 0 || index >= items.count()) {
				LauncherUtils.showError(context, dialog.view, R.string.error)
				return
			}
			items[index] = newGame
			adapter.notifyItemChanged(index)
			adapter.notifyDataSetChanged()
			// A context that is not MainActivity throws here; the catch logs the error and shows
			// it.
			val navController = (context as MainActivity).navController
			navController.navigate(R.id.action_global_launcherFragment, Bundle())
			adapter.updateEmptyState()
		} catch (e: Exception) {
			LogUtils.error("Error: ${Log.getStackTraceString(e)}")
			LauncherUtils.showError(context, dialog.view, R.string.error)
		}
		// Reached after success or a caught exception, but not after the out-of-range return.
		dialog.dismiss()
	}
}
