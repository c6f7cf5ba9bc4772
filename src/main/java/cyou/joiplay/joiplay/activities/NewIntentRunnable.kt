package cyou.joiplay.joiplay.activities

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlin.jvm.internal.Ref

/**
 * Wraps forwardNewIntentUri with the shared ref and URI to run later.
 */
class NewIntentRunnable(private val ref: Ref.ObjectRef<DocumentFile>, private val mainActivity: MainActivity, private val uri: Uri) : Runnable {
    override fun run() {
		forwardNewIntentUri(mainActivity, ref, uri)
    }
}
