/*
 * A daemon Timer checks once a second whether the time since the last reset() has reached the
 * limit, and then finishes the activity on the UI thread. lastActivity is written on the caller's
 * thread and read on the timer thread, hence @Volatile.
 */
package cyou.joiplay.joipad

import android.app.Activity
import android.os.SystemClock
import java.util.Timer
import java.util.TimerTask

/**
 * Idle timer of a game screen: when no touch, click or key press has come for the given number of
 * minutes, the game is closed. reset() is called on every user action.
 */
class ScreenTimeout(private val activity: Activity, minutes: Int) {
    /**
     * Computed in Long: 5 minutes gives 300000 ms.
     */
    private val timeoutMillis = minutes * 60_000L

    @Volatile
    private var lastActivity = SystemClock.uptimeMillis()

    @JvmField
    var timer: Timer? = Timer(true).apply {
        schedule(object : TimerTask() {
            override fun run() {
                if (SystemClock.uptimeMillis() - lastActivity >= timeoutMillis) {
                    // Stops this task, so finish is requested only once.
                    cancel()
                    activity.runOnUiThread { activity.finish() }
                }
            }
        }, CHECK_PERIOD, CHECK_PERIOD)
    }

    fun reset() {
        lastActivity = SystemClock.uptimeMillis()
    }

    private companion object {
        const val CHECK_PERIOD = 1000L
    }
}
