/*
 * Handles navigation clicks by type: DISCORD opens an external invite link from the main screen,
 * and any other value leaves the plugin editor for the main screen.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cyou.joiplay.joiplay.utilities.LogUtils

class NavClickListener(private val activity: AppCompatActivity, private val type: Int) : View.OnClickListener {
    companion object {
        const val DISCORD = 0
    }

    override fun onClick(view: View) {
        when(type) {
            DISCORD -> {
                // The DISCORD type needs a MainActivity and other types need a
                // PluginEditorActivity, or the cast throws.
                val mainActivity = (activity as MainActivity)

                try {
                    mainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/example")))
                } catch (e: Exception) {
                    LogUtils.log("Launcher : " + Log.getStackTraceString(e))
                }
            }
            else -> {
                val activity = (activity as PluginEditorActivity)
                activity.finish()
                activity.startActivity(Intent(activity, MainActivity::class.java).apply {
                    // If a MainActivity already runs in the task, CLEAR_TOP closes the activities
                    // above it rather than stacking another copy; NO_ANIMATION skips the
                    // transition.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                })
            }
        }
    }
}
