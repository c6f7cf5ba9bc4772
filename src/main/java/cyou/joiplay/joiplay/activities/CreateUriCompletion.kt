/*
 * A job completion handler that passes a uri, on the UI thread, to the LauncherFragment held in
 * the shared reference.
 */
package cyou.joiplay.joiplay.activities

import android.net.Uri
import androidx.fragment.app.Fragment
import cyou.joiplay.joiplay.fragments.LauncherFragment
import kotlin.jvm.internal.Ref

class CreateUriCompletion(
    private val activity: MainActivity,
    private val fragment: Ref.ObjectRef<Fragment>,
    private val uri: Uri
) : (Throwable?) -> Unit {
    /**
     * The completion cause is ignored, so the uri is handled even after a failed or cancelled
     * job.
     */
    override fun invoke(cause: Throwable?) {
        activity.runOnUiThread {
            // The reference is read when the UI thread runs this, not when the job ends; if
            // another fragment is there by then, the uri is dropped.
            if (fragment.element is LauncherFragment) {
                (fragment.element as LauncherFragment).handleUri(activity, uri)
            }
        }
    }
}
