package cyou.joiplay.joiplay.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.services.UpdateService

/**
 * The context is an UpdateService, which supplies the strings and the system service.
 */
class AppUpdateNotification(private val context: UpdateService, private val update: UpdateService.Update) {
    private val channelId = "JoiPlay.Update"

    private var notification: Notification? = null
    /**
     * The same update id always gives the same notification id, so reposting replaces the earlier
     * one.
     */
    private val notificationId = update.id.hashCode()

    init {
        // Channels exist only on API 26+. Repeated creation with the same id does not duplicate
        // the channel.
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
}
