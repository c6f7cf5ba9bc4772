package cyou.joiplay.joiplay.utilities

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.TypedValue
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import java.util.Locale

object LauncherUtils {
    private const val NOTIFICATION_SETUP_DONE = "notificationSetupDone"

    /** Prepares an activity before its views are made: the chosen language and the window colours. */
    fun setupActivity(activity: Activity) {
        applyLocale(activity)
        configureWindow(activity)
    }

    fun prepareActivity(activity: Activity) = setupActivity(activity)

    fun c(activity: Activity) = setupActivity(activity)

    /** Switches the activity to the language saved in the app settings ("language"). */
    fun applyLocale(activity: Activity) {
        val language = JoiPlay.settings.app.getString("language", "")
        if (language.isEmpty()) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = activity.resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
    }

    /** Gives the status and navigation bars the theme's background colour. */
    fun configureWindow(activity: Activity) {
        val typedValue = TypedValue()
        if (activity.theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)) {
            activity.window.statusBarColor = typedValue.data
            activity.window.navigationBarColor = typedValue.data
        }
    }

    private fun preferences() = JoiPlay.appContext.getSharedPreferences("Configuration", Context.MODE_PRIVATE)

    fun isNotificationSetupDone(): Boolean = preferences().getBoolean(NOTIFICATION_SETUP_DONE, false)

    /** Creates the channels the update notifications are posted to (API 26 and up). */
    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("JoiPlay.Update", context.getString(R.string.app_update), NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel("JoiPlay.GameUpdate", context.getString(R.string.game_update), NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Records that notifications are set up, so the channels are created once. */
    fun scheduleNotifications(context: Context) {
        preferences().edit().putBoolean(NOTIFICATION_SETUP_DONE, true).apply()
    }
}
