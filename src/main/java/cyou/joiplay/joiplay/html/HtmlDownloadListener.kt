/*
 * Receives downloads started inside the HTML player's web view and hands web URLs to the system
 * DownloadManager. It saves them to the public Downloads folder and shows a notification. Any
 * other URL gets an error dialog instead.
 */
package cyou.joiplay.joiplay.html

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog

class HtmlDownloadListener(private val activity: HTMLActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String, userAgent: String?, contentDisposition: String?,
        mimetype: String?, contentLength: Long
    ) {
        // Every https URL also starts with "http", so this single prefix lets both schemes
        // through; blob: or data: URLs get the dialog.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            MaterialDialog(activity)
                .title(text = activity.resources.getString(R.string.error))
                .message(text = activity.resources.getString(R.string.blob_not_supported))
                .positiveButton(
                    text = activity.resources.getString(R.string.ok),
                    click = { }
                )
                .show()
        } else {
            val request = DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // The file name is the text after the last slash; for example, .../files/game.zip is
            // saved as game.zip.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.split("/").last())
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
    }
}
