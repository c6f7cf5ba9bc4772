/*
 * Opens a file chooser rooted at the game's folder, filtered by EditIconFileFilter, to pick an
 * icon. A pick goes to IconChosenAction together with the shared icon ref, label, image button and
 * this dialog. Cancel goes to IconChooserCancel.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.files.fileChooser
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

class GameIconClickListener(private val context: Context, private val game: Game, private val gameIcon: Ref.ObjectRef<String?>,
							private val view: TextView, private val button: ImageView
): View.OnClickListener {
	override fun onClick(v: View?) {
		val dialog = MaterialDialog(context)
			.title(res = R.string.chose_file)
			.negativeButton(res = R.string.cancel, click = IconChooserCancel)
			.positiveButton(res = R.string.choose)
		// The dialog is built before fileChooser so it can be handed to the selection action.
		dialog.fileChooser(
			context,
			initialDirectory = File(game.folder),
			filter = EditIconFileFilter,
			selection = IconChosenAction(
				gameIcon, view, button, dialog
			)
		)
		dialog.show()
	}
}
