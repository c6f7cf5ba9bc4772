/*
 * Lets the user pick a downloaded RTP archive and extracts its setup into the RTP folder. A file
 * chooser starting at the saved default folder lists directories and only the files whose names
 * match the XP, VX or Ace archive names, ignoring case. Choosing a file shows a non-cancelable
 * progress dialog, binds ExtractService, and starts an IO coroutine. That coroutine waits for the
 * binding, unpacks the setup where needed and hands it to the service. Results come back through
 * RtpExtractCallback, coroutine errors go to RtpCoroutineErrorHandler, and a cancellation shows
 * the failure dialog.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import uk.co.armedpineapple.innoextract.service.ExtractService
import utils.AppConfigUtils

// show rtp choose downloaded file dialog
internal class ShowRtpChooserAction(private val owner: RTP) :
    (MaterialDialog) -> Unit {
    override fun invoke(sourceDialog: MaterialDialog) {
        val context = owner.context
        // No click handler is given to the positive button; the work happens in the selection
        // lambda passed to fileChooser.
        val dialog = MaterialDialog(context)
            .title(R.string.chose_file)
            .negativeButton(R.string.cancel) {
                it.dismiss()
            }
            .positiveButton(
                R.string.choose
            )
        val sharedSettings = JoiPlay.settings.app
        // Reads the defFolder setting, passing the external storage root as the default value.
        val file = File(
            AppConfigUtils.getString(
                sharedSettings,
                "defFolder",
                Environment.getExternalStorageDirectory().absolutePath

            )
        )

        // Directories stay visible for navigation; a file passes only when its lowercased name
        // equals one of the three lowercased archive names, so a name differing only in case still
        // matches.
        val filter: (File) -> Boolean = { (it.isDirectory || it.name.lowercase(Locale.getDefault()).contentEquals(owner.xpArchiveName.lowercase(Locale.getDefault()))
                ||  it.name.lowercase(Locale.getDefault()).contentEquals(owner.vxArchiveName.lowercase(Locale.getDefault()))
                || it.name.lowercase(Locale.getDefault()).contentEquals(owner.aceArchiveName.lowercase(Locale.getDefault()))) }
        dialog.fileChooser(context = dialog.context,

            initialDirectory = file, filter = filter, selection =
            { _, file ->
                if (file.isFile) {
                    val progressDialog = MaterialDialog(context)
                    progressDialog.message(R.string.rtp_extracting)
                    progressDialog.cancelable(false)
                    progressDialog.show()
                    val message = context.resources.getString(R.string.rtp_extracting)
                    // The coroutine below polls owner.serviceBound and then uses
                    // owner.extractService, so it depends on this binding through
                    // owner.connection.
                    context.bindService(
                        Intent(
                            context,
                            ExtractService::class.java
                        ), owner.connection, Context.BIND_AUTO_CREATE or Context.BIND_ABOVE_CLIENT
                    )
                    // A single callback receives progress, failure and success for whichever setup
                    // is extracted.
                    val extractCallback = RtpExtractCallback(progressDialog, message, owner, file)
                    RtpCoroutineErrorHandler(progressDialog, owner)
                        .let { errorHandler ->
                            // Extract the RTP Setup.exe once the service is bound.
                            CoroutineScope(Dispatchers.IO).launch(errorHandler) {
                                // Polls every 100 ms, blocking this IO thread until the service
                                // reports bound.
                                while (!owner.serviceBound) {
                                    Thread.sleep(100)
                                }
                                // Target folder is rtpRootPath joined with the display name for
                                // the current type, created with its parents when absent.
                                val dir =
                                    File(owner.rtpRootPath + File.separator + owner.displayNames[owner.type])
                                if (!dir.exists()) {
                                    dir.mkdirs()
                                }
                                if (file.name.lowercase(Locale.getDefault()) ==
                                        owner.xpArchiveName.lowercase(Locale.getDefault())
                                ) {

                                    // The file matching the XP archive name is passed straight to
                                    // the service as the setup.
                                    val setup = file
                                    if (setup.exists() && setup.canRead() && setup.isFile) {
                                        // With a null extractService the call is skipped, so
                                        // extractCallback never reports.
                                        owner.extractService?.extract(setup, dir, extractCallback)
                                    }
                                } else if (file.name.lowercase(Locale.getDefault()) ==
                                        owner.vxArchiveName.lowercase(Locale.getDefault())
                                ) {

                                    // The VX archive is read as a zip; only RPGVX_RTP/Setup.exe is
                                    // unpacked into filesDir, keeping its folder, which is why
                                    // setup uses that same relative path.
                                    val zipFile = ZipFile(file)
                                    // Extraction runs synchronously on this coroutine's thread, so
                                    // the file exists before the check below.
                                    zipFile.setRunInThread(false)
                                    val setup = File(owner.context.filesDir.absolutePath + "/RPGVX_RTP/Setup.exe")
                                    zipFile.extractFile(
                                        "RPGVX_RTP/Setup.exe",
                                        owner.context.filesDir.absolutePath
                                    )
                                    if (setup.exists() && setup.canRead() && setup.isFile) {
                                        owner.extractService?.extract(setup, dir, extractCallback)
                                    }

                                } else if (file.name.lowercase(Locale.getDefault()) ==
                                        owner.aceArchiveName.lowercase(Locale.getDefault())
                                ) {

                                    val zipFile = ZipFile(file)
                                    zipFile.setRunInThread(false)
                                    val setup = File(owner.context.filesDir.absolutePath + "/RTP100/Setup.exe")

                                    zipFile.extractFile(
                                        "RTP100/Setup.exe",
                                        owner.context.filesDir.absolutePath
                                    )
                                    // Setup-1.bin is unpacked beside Setup.exe in the same RTP100
                                    // folder before the service starts.
                                    zipFile.extractFile(
                                        "RTP100/Setup-1.bin",
                                        owner.context.filesDir.absolutePath
                                    )
                                    if (setup.exists() && setup.canRead() && setup.isFile) {
                                        owner.extractService?.extract(setup, dir, extractCallback)
                                    }
                                }
                            }.invokeOnCompletion {
                                // Only a cancellation is handled here: errorHandler reports the
                                // errors raised above, and the extraction result itself is
                                // reported through extractCallback.
                                if (it is CancellationException) {
                                    // The dialog work is posted to the main looper because this
                                    // completion handler is not guaranteed to run on the UI
                                    // thread.
                                    Handler(Looper.getMainLooper()).post {
                                        progressDialog.dismiss()
                                        RTP.showNotExtractedDialog(owner)
                                    }
                                }
                            }
                        }
                }
            })
        dialog.show()
    }
}
