/*
 * Receives innoextract service events for one chosen RTP file and drives the progress dialog from
 * them. Each callback posts its UI work to the main looper, so it can be called from any thread.
 * Failures are handed to DialogActionRunnable with the dialog, the exception and the owner.
 * Progress rewrites the dialog message with a percentage. Success runs the sound font extraction
 * on an IO coroutine, and when that ends, dismisses the dialog and shows the extracted or failure
 * dialog.
 */
package cyou.joiplay.joiplay.utilities

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.afollestad.materialdialogs.MaterialDialog
import uk.co.armedpineapple.innoextract.service.ExtractCallback

internal class RtpExtractCallback(
    private val progressDialog: MaterialDialog, private val message: String, private val owner: RTP,
    private val file: File
) :
    ExtractCallback {
    override fun onFailure(e: Exception) {
        Handler(Looper.getMainLooper()).post(DialogActionRunnable(progressDialog, e, owner, 0))
    }


    /**
     * A total of zero gives NaN or infinity in Double arithmetic rather than throwing.
     */
    override fun onProgress(total_progress: Long, total: Long, file_progress: Long) {
        // Percent of the whole job; for example 250 of 1000 gives 25.0, shown as 25.00%.
        val progress = (total_progress.toDouble() / total * 100).toFloat()
        Handler(Looper.getMainLooper()).post(ProgressMessageRunnable(progressDialog, message, progress))
    }

    override fun onSuccess() {

        // Catches any exception thrown inside the IO coroutine below; the completion handler shows
        // the failure dialog for it.
        CoroutineExceptionHandler { _, _ -> }
            .let {
                CoroutineScope(Dispatchers.IO).launch(it) {

                    if (file.name.lowercase(Locale.getDefault()) ==
                            owner.vxArchiveName.lowercase(Locale.getDefault()) ||
                        file.name.lowercase(Locale.getDefault()) ==
                            owner.aceArchiveName.lowercase(Locale.getDefault())
                    ) {

                        // Extract the soundfont.
                        RTP.extractSoundFont(owner)

                    } else {
                        RTP.extractSoundFont(owner)

                    }
                }
            }.invokeOnCompletion {
                // it is null only when the coroutine finished without an exception.
                Handler(Looper.getMainLooper()).post {
                    progressDialog.dismiss()
                    if (it == null) {
                        RTP.showExtractedDialog(owner)
                    } else {
                        RTP.showNotExtractedDialog(owner)
                    }
                }
            }
    }
}
