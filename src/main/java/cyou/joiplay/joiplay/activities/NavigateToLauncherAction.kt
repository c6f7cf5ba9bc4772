/*
 * Completion callback that ignores its throwable, so success and failure alike post a
 * NotificationDialogRunnable to the UI thread; the static helper navigates to the launcher
 * fragment.
 */
package cyou.joiplay.joiplay.activities

import android.os.Bundle
import cyou.joiplay.joiplay.R

class NavigateToLauncherAction(private val activity: MainActivity) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        activity.runOnUiThread(NotificationDialogRunnable(activity, 1))
    }

    companion object {
        @JvmStatic
        fun navigateToLauncher(activity: MainActivity) {
            val args = Bundle()
            activity.navController.navigate(R.id.action_global_launcherFragment, args)
        }
    }
}
