/*
 * Builds and posts a notification announcing an app update, which when tapped opens UpdateActivity
 * carrying the update serialized to JSON. Construction registers the notification channel on
 * Android O and later, so an instance must be created before show() posts to that channel. The
 * hash of the update id serves as both the notification id and the pending-intent request code, so
 * showing the same update again replaces the earlier notification instead of adding a second one.
 */
package cyou.joiplay.joiplay.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cyou.joiplay.joiplay.activities.UpdateActivity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import android.content.Context
import android.os.Build
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.services.UpdateService

class AppUpdateNotification(private val context: UpdateService, private val update: UpdateService.Update) {
    private val channelId = "JoiPlay.Update"

    private var notification: Notification? = null
    /**
     * String hash of the update id; two ids with the same hash would share one notification slot
     * and one pending intent.
     */
    private val notificationId = update.id.hashCode()

    init {
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // reset its importance, so building several instances leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = context.getString(R.string.app_update)
            val channelDescription = context.getString(R.string.app_update_channel_desc)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = channelDescription
            }
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
    }

    /** Posts the notification; its tap opens UpdateActivity with the update as JSON. */
    fun show() {
        val intent = Intent(context, UpdateActivity::class.java).apply {
            // One action per update id, so each notification keeps its own pending intent.
            action = "JoiPlay.Update.ACTION." + update.id
            putExtra("update", Json.encodeToString(update))
            // CLEAR_TOP drops any activities above an existing UpdateActivity in its task;
            // NEW_TASK is needed because a service, not an activity, starts it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT swaps in the newest extras when a pending intent with the same
        // action and request code already exists.
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val message = context.getString(R.string.app_update_message, update.name, update.version)
        notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(context.getString(R.string.app_update))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification!!)
        } catch (e: SecurityException) {
            // Notifications are not allowed.
        }
    }
}
