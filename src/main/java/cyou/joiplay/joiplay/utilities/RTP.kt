package cyou.joiplay.joiplay.utilities

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import dialogs.DialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.armedpineapple.innoextract.service.ExtractService
import uk.co.armedpineapple.innoextract.service.IExtractService
import java.io.File
import java.io.FileOutputStream

/**
 * Finds, checks and prompts for the run-time package of one engine type. Every path is built from
 * displayNames[type], so type should be one of that map's keys.
 */
class RTP(private val context: Context, private val type: String) {
    private val rtpRootPath = Environment.getExternalStorageDirectory()
            .absolutePath + File.separator + "JoiPlay" + File.separator + "RTP"
    /**
     * This is the folder the user is told to put a downloaded archive in. Extracted packages are
     * looked up under rtpRootPath instead.
     */
    private val rtpDirectory: String = context.getExternalFilesDir(null)?.absolutePath + File.separator + "RTP"
    private val downloadUrl = "https://www.rpgmakerweb.com/run-time-package"
    private val xpArchiveName = "xp_rtp104e.exe"
    private val vxArchiveName = "vx_rtp102e.zip"
    private val aceArchiveName = "RPGVXAce_RTP.zip"

    // Folder name of the RTP for each engine type
    private val displayNames = mapOf(
        "rpgmxp" to "RPGXP",
        "rpgmvx" to "RPGVX",
        "rpgmvxace" to "RPGVXACE",
        "mkxp-z" to "mkxp-z"
    )

    var extractService: IExtractService? = null
    var serviceBound = false

    /**
     * Copies the bundled sound font into <rtp path>/app. Creating that app folder is also what
     * makes isExtracted return true for this type.
     */
    private fun extractSoundFont() {
        val file = File(getRtpPath() + "/app/sf.sf2")
        if (!file.parentFile!!.exists()) {
            file.parentFile!!.mkdirs()
        }
        context.assets.open("sf.sf2").copyTo(FileOutputStream(file))
    }

    fun showNotExtractedDialog() {
        DialogBuilder(context).show {
            message(R.string.rtp_not_extracted)
            positiveButton(R.string.ok)
        }
    }

    fun showExtractedDialog() {
        DialogBuilder(context).show {
            message(R.string.rtp_extracted)
            positiveButton(R.string.ok)
        }
    }

    /**
     * Only checks that the app folder exists, not what it contains.
     */
    fun isExtracted(): Boolean {
        val dir = File(rtpRootPath + File.separator + displayNames[type] + File.separator + "app")
        return dir.exists()
    }

    fun getRtpPath(): String {
        return rtpRootPath + File.separator + displayNames[type]
    }

    fun showRtpDialog() {
        if (isExtracted()) {
            return
        }

        // mkxp-z has no package to download. Only the bundled sound font is written, and the copy
        // runs on an IO thread.
        if (type == "mkxp-z") {
            val progressDialog = DialogBuilder(context).show {
                message(R.string.rtp_extracting)
                cancelable(false)
            }

            CoroutineScope(Dispatchers.IO).launch {
                extractSoundFont()
            }.invokeOnCompletion {
                // The completion callback can run on the worker thread, so dialog changes are
                // posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    progressDialog.dismiss()
                    showExtractedDialog()
                }
            }

            return
        }


        val engine = when (type) {
            "rpgmxp" -> "RPG Maker XP"
            "rpgmvx" -> "RPG Maker VX"
            "rpgmvxace" -> "RPG Maker VX Ace"
            else -> ""
        }

        DialogBuilder(context).show {
            message(text = context.resources.getString(R.string.rtp_dialog_message, engine))
            positiveButton(R.string.download) { dialog ->
                try {
                    Utils.openInBrowser(downloadUrl)
                    dialog.dismiss()
                } catch (e: Exception) {
                    MaterialDialog(context).show {
                        title(R.string.download)
                        message(text = "$downloadUrl\n\n${context.resources.getString(R.string.copy_url_to_clipboard)}")
                        positiveButton(R.string.ok)
                    }
                }
            }
            // This button does not pick a file. It only tells the user which folder to put the
            // archive in.
            negativeButton(R.string.choose) {
                MaterialDialog(context).show {
                    title(R.string.choose)
                    message(text = context.resources.getString(R.string.path_to_file, rtpDirectory))
                    positiveButton(R.string.ok)
                }
            }
        }
    }

    /**
     * The binder is cast to ExtractService.ServiceBinder, so this only fits a binding to
     * ExtractService. Check serviceBound before using extractService, because a disconnect clears
     * only the flag.
     */
    val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            val binder = service as ExtractService.ServiceBinder
            extractService = binder.service
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBound = false
        }
    }
}

/** Closes the progress dialog of a finished extraction and tells the user the RTP is ready. */
internal fun onExtractRtpDone(progressDialog: DialogBuilder, rtp: RTP) {
    progressDialog.dismiss()
    rtp.showExtractedDialog()
}
