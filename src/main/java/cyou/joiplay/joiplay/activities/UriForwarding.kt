package cyou.joiplay.joiplay.activities

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Ref

// MainActivity's URI hand-offs (onCreate and onNewIntent) as plain calls for the runnables that
// post them; the top fragment is looked up when they run.

private fun topFragment(activity: MainActivity) =
    Ref.ObjectRef<Fragment>().apply { element = activity.getTopFragment(activity.supportFragmentManager) }

internal fun forwardToCreateLambda(activity: MainActivity, @Suppress("UNUSED_PARAMETER") ref: Ref.ObjectRef<DocumentFile>, uri: Uri) =
    OnCreateUriLambda(activity, topFragment(activity), uri).invoke(null)

internal fun forwardToNewIntentLambda(activity: MainActivity, @Suppress("UNUSED_PARAMETER") ref: Ref.ObjectRef<DocumentFile>, uri: Uri) =
    OnNewIntentLambda(topFragment(activity), activity, uri).invoke(null)

internal fun forwardToNewIntentUriLambda(activity: MainActivity, ref: Ref.ObjectRef<DocumentFile>, uri: Uri) =
    forwardToNewIntentLambda(activity, ref, uri)

/** Hands the URI of the activity's current intent on, as onNewIntent does. */
internal fun forwardToNewIntentActivityLambda(activity: MainActivity) {
    activity.intent?.data?.let { forwardToNewIntentLambda(activity, Ref.ObjectRef(), it) }
}
