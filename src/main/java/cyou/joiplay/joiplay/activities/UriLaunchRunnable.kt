/*
 * Defers one of two URI completions for MainActivity; the public constructor used picks which one,
 * by argument order.
 */
package cyou.joiplay.joiplay.activities

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlin.jvm.internal.Ref

class UriLaunchRunnable private constructor(private val ref: Ref.ObjectRef<DocumentFile>, private val mainActivity: MainActivity, private val uri: Uri, private val type: Int) : Runnable {
    /**
     * Activity first sets type 1, which forwards to the new-intent completion; ref first sets type
     * 0, the create completion.
     */
    constructor(mainActivity: MainActivity, ref: Ref.ObjectRef<DocumentFile>, uri: Uri) :
            this(ref, mainActivity, uri, 1)

	constructor(ref: Ref.ObjectRef<DocumentFile>, mainActivity: MainActivity, uri: Uri) :
			this(ref, mainActivity, uri, 0)

    override fun run() {
		if (type == 0) {
			forwardToCreateUriCompletion(mainActivity, ref, uri)
		} else {
			forwardToNewIntentUriCompletion(mainActivity, ref, uri)
		}
    }
}
