/*
 * Runs a foreground service that, on creation, shows an ongoing notification and then downloads a
 * JSON array of package versions on an IO coroutine. It keeps only entries whose packages are
 * installed with a lower version code. The resulting Update list is posted to the main thread
 * through MainThreadRunnable. However the coroutine ends, foreground state is dropped on the main
 * looper. A thrown exception also posts StopForegroundTask, so both posts may run.
 */
package cyou.joiplay.joiplay.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.HttpUtils
import java.net.URL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.json.JSONArray
import runnables.MainThreadRunnable

class UpdateService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    @Serializable
    data class Update(
        val id: String,
        val name: String,
        val version: String,
        val changelog: String,
        val url: String
    )

    companion object {
        const val DEFAULT_INT = 0
    }

    private val notificationId = 55827

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay in step.
     */
    private val channelId = "JoiPlay.Update"

    /**
     * Built once when the service object is constructed, from the address passed through
     * HttpUtils.serverUrl.
     */
    private val versionUrl = URL(HttpUtils.serverUrl("https://updates.example/assets/json/version.json"))

    override fun onCreate() {
        super.onCreate()

        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_update)
            val descriptionText = getString(R.string.app_update_channel_desc)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(this, channelId).apply {
            setSmallIcon(R.drawable.ic_stat_notify)
            setContentTitle(getString(R.string.app_update))
            setContentText(getString(R.string.checking_app_updates))
            setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.checking_app_updates)))
            priority = NotificationCompat.PRIORITY_DEFAULT
            setOngoing(true)
            setAutoCancel(false)
        }

        startForeground(notificationId, builder.build())

        // Receives any exception thrown in the coroutine, such as a failed download or malformed
        // JSON, and stops foreground state on the main thread.
        val handler = CoroutineExceptionHandler { _, _ ->
            Handler(Looper.getMainLooper()).post(
                StopForegroundTask(this)
            )
        }

        CoroutineScope(Dispatchers.IO).launch(handler) {
            val updates = arrayListOf<Update>()

            // Blocking network read, which is why the coroutine runs on Dispatchers.IO.
            val jsonString = versionUrl.readText()
            val jsonArray = JSONArray(jsonString)

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                val id = jsonObject.optString("id", "")
                val name = jsonObject.optString("name", "")
                val version = jsonObject.optString("version", "")
                // When versionInt is absent it defaults to 0, so any installed copy counts as up
                // to date and the entry is skipped.
                val versionInt = jsonObject.optInt("versionInt", DEFAULT_INT)
                val changelog = jsonObject.optString("changelog", "")
                val url = jsonObject.optString("url", "")

                // Entries without an id or name cannot be matched to a package or shown, so they
                // are dropped.
                if (
                    id.isNullOrBlank() ||
                    name.isNullOrBlank()
                ) {
                    continue
                }

                // Skip packages that are missing or already up to date
                try {
                    val packageManager = this@UpdateService.packageManager
                    // Throws when the package is not installed, and the catch below skips that
                    // entry.
                    val packageInfo = packageManager.getPackageInfo(id, PackageManager.GET_META_DATA)
                    val installedVersionInt = packageInfo.versionCode

                    // For example, installed 12 and remote 15 keeps the entry, while installed 15
                    // and remote 15 skips it.
                    if (installedVersionInt >= versionInt) {
                        continue
                    }
                } catch (e: Exception) {
                    continue
                }

                updates.add(
                    Update(
                        id,
                        name,
                        version,
                        changelog,
                        url
                    )
                )
            }

            // Passes the filtered list to the main thread, even when it is empty.
            Handler(Looper.getMainLooper()).post(
                MainThreadRunnable(this@UpdateService, 1, updates)
            )
        }.invokeOnCompletion {
            Handler(Looper.getMainLooper()).post {
                stopForeground(true)
            }
        }
    }
}
