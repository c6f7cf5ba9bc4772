/*
 * Completion handler for the job started by a new intent; it gives the uri to the launcher screen,
 * navigating there first when another fragment is on top. The reference is read once, when the job
 * ends, to choose the branch. In the navigation branch a second job polls getTopFragment. Only
 * that job's completion resets the action bar, title and toolbar menu and then hands over the uri,
 * all on the UI thread.
 */
package cyou.joiplay.joiplay.activities

import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.fragments.LauncherFragment
import kotlinx.coroutines.launch
import navigation.NavGraphDirections
import kotlin.jvm.internal.Ref

class NewIntentUriCompletion(
    private val fragment: Ref.ObjectRef<Fragment>,
    private val activity: MainActivity,
    private val uri: Uri
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // A launcher already on top takes the uri directly; otherwise navigate there first and
        // wait for it.
        if (fragment.element is LauncherFragment) {
            Log.d("Launcher", "ShowDialog")
            activity.runOnUiThread {
                (fragment.element as LauncherFragment).handleUri(activity, uri)
            }
        } else {
            activity.runOnUiThread {
                // When this runs off the UI thread, the navigation is posted, so polling can start
                // before the launcher is on top.
                activity.navController.navigate(
                    NavGraphDirections.actionGlobalLauncherFragment()
                )
            }
            // If a non-launcher fragment is on top, the cast throws and the job ends with this
            // still null. The safe call below then skips handleUri.
            val deferredFragment = Ref.ObjectRef<LauncherFragment>()
            // Busy-waits until the launcher fragment is on top, then hands it the uri.
            activity.scope.launch {
                while (deferredFragment.element == null) {
                    deferredFragment.element =
                        activity.getTopFragment(activity.supportFragmentManager) as LauncherFragment?
                }
            }.invokeOnCompletion {
                activity.runOnUiThread {
                    // This check guards the !! calls; without an action bar only the title and
                    // menu change.
                    if (activity.supportActionBar != null) {
                        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                        activity.supportActionBar!!.setDisplayShowHomeEnabled(false)
                    }
                    // These resets run even when polling ended without a launcher.
                    activity.title = activity.getString(R.string.appName)
                    // Makes every toolbar menu item visible again.
                    for (i in 0 until activity.toolbar.menu.size()) activity.toolbar.menu.getItem(i)
                        .setVisible(true)
                    deferredFragment.element?.handleUri(activity, uri)
                }
            }
        }
    }
}
