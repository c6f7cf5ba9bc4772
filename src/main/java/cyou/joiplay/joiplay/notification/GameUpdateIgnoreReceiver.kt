/*
 * Rebuilds the notified GameEntry from the intent extras, records that update as ignored and
 * cancels the notification whose id is the entry id.
 */
package cyou.joiplay.joiplay.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import cyou.joiplay.joiplay.utilities.GameEntry

/** The Ignore action of a game update notification: records the update and removes the notification. */
class GameUpdateIgnoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id gives 0, and notification 0 is then the one cancelled. The other extras
        // fall back to empty strings and "[]".
        val id = intent.getIntExtra("id", 0)
        val entry = GameEntry(
            id,
            intent.getStringExtra("title") ?: "",
            intent.getStringExtra("version") ?: "",
            intent.getStringExtra("links") ?: "[]"
        )
        GameUpdateNotification(context, entry).ignore()
        NotificationManagerCompat.from(context).cancel(id)
    }
}
