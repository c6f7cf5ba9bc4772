/*
 * Runs one of two dialog actions, picked by the kind code: it either reports a failed RTP
 * extraction or offers an install link. The untyped constructor arguments are cast only inside
 * run, so a kind that does not match its argument types fails with a ClassCastException when run
 * executes, not at construction.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog
import java.io.Serializable
import kotlin.jvm.internal.Ref

/**
 * With kind 0, context is a MaterialDialog, message an optional Throwable and url the RTP. With any
 * other kind, they are a Context and two Refs.
 */
class DialogActionRunnable(
    private val context: Any?,
    private val message: Serializable?,
    private val url: Any?,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> showExtractFailure(context as MaterialDialog)
            else -> showInstallPrompt()
        }
    }

    private fun showExtractFailure(progressDialog: MaterialDialog) {
        onExtractFailure(progressDialog, message as Throwable?, url as RTP)
    }

    private fun showInstallPrompt() {
        val mContext = context as Context
        // Both Refs are read only when run executes, so the text and link show whatever the caller
        // stored in them before posting this runnable.
        val messageText = message as Ref.ObjectRef<CharSequence?>
        val url = url as Ref.ObjectRef<String?>
        MaterialDialog(mContext)
            .message(text = messageText.element)
            .apply {
                positiveButton(R.string.install) {
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.element)))
                }
                negativeButton(R.string.cancel, click = { })
                show()
            }
    }
}
