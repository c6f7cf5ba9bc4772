/*
 * Click handler for the restart button. It finishes the current MainActivity and starts a new one
 * without an animation.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog

class RestartAction(private val dialog: MaterialDialog, private val mainActivity: MainActivity):(MaterialDialog) -> Unit {
    override fun invoke(materialDialog: MaterialDialog) {
        //suppress warning
        @Suppress("DEPRECATION")
        Handler().post {
            restartApp(dialog, mainActivity)
        }
    }

    companion object {
        private fun restartApp(dialog: MaterialDialog, mainActivity:MainActivity) {
            val mStartActivity = Intent(dialog.context, MainActivity::class.java)

            mStartActivity.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            )

            mainActivity.finish()
            mainActivity.startActivity(mStartActivity)
        }
    }
}
