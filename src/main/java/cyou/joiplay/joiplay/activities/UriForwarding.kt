/*
 * Turns MainActivity's URI hand-offs into direct calls. Each forwarder looks up the top fragment
 * only when it runs, wraps it in a Ref.ObjectRef and invokes the matching completion with null.
 * forwardCurrentIntentUri sends the activity's present intent down the same route as onNewIntent.
 */
package cyou.joiplay.joiplay.activities

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Ref

// MainActivity's URI hand-offs (onCreate and onNewIntent) as plain calls for the runnables that
// post them; the top fragment is looked up when they run.

private fun topFragment(activity: MainActivity) =
    Ref.ObjectRef<Fragment>().apply { element = activity.getTopFragment(activity.supportFragmentManager) }

/**
 * The two completions take their arguments in different orders: the activity comes first here, and
 * the fragment comes first in NewIntentUriCompletion.
 */
internal fun forwardToCreateUriCompletion(activity: MainActivity, @Suppress("UNUSED_PARAMETER") ref: Ref.ObjectRef<DocumentFile>, uri: Uri) =
    CreateUriCompletion(activity, topFragment(activity), uri).invoke(null)

internal fun forwardToNewIntentUriCompletion(activity: MainActivity, @Suppress("UNUSED_PARAMETER") ref: Ref.ObjectRef<DocumentFile>, uri: Uri) =
    NewIntentUriCompletion(topFragment(activity), activity, uri).invoke(null)

internal fun forwardNewIntentUri(activity: MainActivity, ref: Ref.ObjectRef<DocumentFile>, uri: Uri) =
    forwardToNewIntentUriCompletion(activity, ref, uri)

/** Hands the URI of the activity's current intent on, as onNewIntent does. */
internal fun forwardCurrentIntentUri(activity: MainActivity) {
    // Nothing is forwarded when the activity has no intent or the intent carries no data URI.
    activity.intent?.data?.let { forwardToNewIntentUriCompletion(activity, Ref.ObjectRef(), it) }
}
