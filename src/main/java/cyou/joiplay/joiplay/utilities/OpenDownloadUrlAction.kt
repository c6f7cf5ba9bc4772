/*
 * Dialog action that opens the RTP download URL through an ACTION_VIEW intent, started from the
 * stored dialog's context; the clicked dialog is ignored.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Intent
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog

// open download url in web browser
internal class OpenDownloadUrlAction(private val owner: RTP, private val dialog: MaterialDialog) :
    (MaterialDialog) -> Unit {
    override fun invoke(sourceDialog: MaterialDialog) {
        // Any failure to build or start the intent is swallowed.
        try {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse(owner.downloadUrl)
            dialog.context.startActivity(openURL)
        } catch (_: Exception) {
        }
    }
}
