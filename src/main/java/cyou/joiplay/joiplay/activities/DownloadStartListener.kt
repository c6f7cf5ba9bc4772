/*
 * Handles downloads started inside the RuffleActivity WebView. A URL starting with "http" is
 * queued on the system DownloadManager, saved to the public Downloads folder with a visible
 * progress notification. Any other scheme gets an error dialog.
 */
package cyou.joiplay.joiplay.activities

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog

class DownloadStartListener(val activity: RuffleActivity): DownloadListener {
	override fun onDownloadStart(
		url: String, userAgent: String?, contentDisposition: String?,
		mimeType: String?, contentLength: Long
	) {
		// Only http(s) links can be handed to the DownloadManager
		if (url.startsWith("http") || url.startsWith("https")) {
			val request: DownloadManager.Request =
				DownloadManager.Request(Uri.parse(url))
			request.allowScanningByMediaScanner()
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
			request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS,
				url.split("/").last()
			)
			// enqueue returns at once; the transfer runs in the system service, so the activity
			// can close without cancelling it.
			val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
			dm.enqueue(request)
		} else {
			MaterialDialog(activity)
				.title(text = activity.resources.getString(R.string.error))
				.message(text = activity.resources.getString(R.string.blob_not_supported))
				.positiveButton(text = activity.resources.getString(R.string.ok), click = { it.dismiss() })
				.show()
		}
	}
}
