/*
 * Opens the update's URL in whatever app handles ACTION_VIEW, then closes the update screen.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.net.Uri
import android.view.View
import cyou.joiplay.joiplay.services.UpdateService

class UpdateClickListener(private val update: UpdateService.Update, private val activity: UpdateActivity): View.OnClickListener {
	override fun onClick(v: View?) {
		try {
			val browserIntent = Intent()
			browserIntent.action = Intent.ACTION_VIEW
			browserIntent.data = Uri.parse(update.url)
			activity.startActivity(browserIntent)
			// If startActivity throws, the catch below drops the error and finish is skipped, so
			// the screen stays open.
			activity.finish()
		} catch(e: Exception) {}
	}
}
