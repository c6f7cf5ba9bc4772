/*
 * Posts a notification that a game in the library has a newer version, and records the user's
 * choice to skip that version. show() attaches two pending intents built from the same GameEntry:
 * a tap opens MainActivity with id, version and links, and the Ignore action broadcasts to
 * GameUpdateIgnoreReceiver with the same data plus the title. ignore() appends an id-and-version
 * marker to update-ignore.json in the app's files directory on a single-threaded IO dispatcher,
 * then cancels the notification. The game id doubles as notification id and request code, so each
 * game has at most one update notification.
 */
package cyou.joiplay.joiplay.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import cyou.joiplay.joiplay.activities.MainActivity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.GameEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

class GameUpdateNotification(private val context: Context, private val gameEntry: GameEntry) {
    private val channelId = "JoiPlay.GameUpdate"
    private var notification: Notification? = null

    /**
     * Throws at construction when the entry has no id, so every later use can rely on it.
     */
    private val gameId = gameEntry.id!!

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = context.getString(R.string.game_update)
            val channelDescription = context.getString(R.string.game_update_channel_desc)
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
        const val ACTION = "JoiPlay.GameUpdate.ACTION"
        const val ACTION_IGNORE = "JoiPlay.GameUpdate.IGNORE"

        /** Runs the ignore writes one at a time, so each one reads the list the last one wrote. */
        private val ignoreWrites = Dispatchers.IO.limitedParallelism(1)
    }

    /**
     * Posts the notification: its tap hands id, version and links to MainActivity, and Ignore
     * records the update through [GameUpdateIgnoreReceiver].
     */
    fun show() {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION
            putExtra("id", gameId)
            putExtra("version", gameEntry.version)
            putExtra("links", gameEntry.links)
            // SINGLE_TOP hands the intent to a MainActivity already on top instead of starting
            // another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val ignoreIntent = Intent(context, GameUpdateIgnoreReceiver::class.java).apply {
            action = ACTION_IGNORE
            putExtra("id", gameId)
            putExtra("title", gameEntry.title)
            putExtra("version", gameEntry.version)
            putExtra("links", gameEntry.links)
        }
        // Both pending intents reuse gameId as request code; they stay distinct because one
        // targets an activity and the other a broadcast, and their actions differ.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val message = context.getString(R.string.game_update_message, gameEntry.title, gameEntry.version)
        notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(context.getString(R.string.game_update))
            .setContentText(message)
            .setContentIntent(PendingIntent.getActivity(context, gameId, intent, flags))
            .addAction(0, context.getString(R.string.ignore), PendingIntent.getBroadcast(context, gameId, ignoreIntent, flags))
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(gameId, notification!!)
        } catch (e: SecurityException) {
            // Notifications are not allowed.
        }
    }

    /**
     * Records the current version as ignored and removes the notification; the file write runs
     * asynchronously, so the cancel below happens without waiting for it.
     */
    fun ignore() {
        val id = gameEntry.id
        val version = gameEntry.version
        // A missing or blank version skips recording the ignore, but the notification is still
        // cancelled below.
        if (id != null && version != null && version.isNotBlank()) {
            // Remembers "id::version" in update-ignore.json so this update is skipped later
            CoroutineScope(ignoreWrites).launch {
                try {
                    val ignorePath = context.filesDir.absolutePath + "/update-ignore.json"
                    val file = File(ignorePath)
                    // An unreadable or malformed file is treated as empty, so the next write
                    // replaces its old entries with just this marker.
                    val entries = if (file.exists()) {
                        try {
                            Json.decodeFromString<MutableList<String>>(file.readText())
                        } catch (_: Exception) {
                            mutableListOf()
                        }
                    } else {
                        mutableListOf()
                    }

                    // Double quotes in the version become tildes, e.g. id 7 with version 1.0"b
                    // gives 7::1.0~b.
                    val marker = "$id::${version.replace("\"", "~")}"
                    // An already recorded marker leaves the file untouched.
                    if (entries.contains(marker)) return@launch

                    entries.add(marker)
                    file.writeText(Json.encodeToString(entries))
                    Log.d("GameUpdate", "Ignored $id::$version")
                } catch (e: Exception) {
                    Log.d("GameUpdate", Log.getStackTraceString(e))
                }
            }
        }

        val notificationManager = NotificationManagerCompat.from(context)

        notificationManager.cancel(gameId)
    }
}
