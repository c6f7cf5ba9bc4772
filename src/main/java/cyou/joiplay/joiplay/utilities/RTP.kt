/*
 * Finds, installs and reports on the run-time package (RTP) for one engine type, which
 * displayNames maps to a folder under the shared JoiPlay/RTP root on external storage.
 * showRtpDialog is the entry point. It returns at once if the folder's app subdirectory exists.
 * Otherwise it hands an RTP found in the app-specific files folder to copyOldRtpFolder, writes
 * only the bundled sound font for mkxp-z, or offers a download page or a choice of file. Slow work
 * runs in IO coroutines whose completion callbacks report back through the dialogs here and the
 * top-level functions at the end. The connection field records an extract service's binder and
 * whether it is bound.
 */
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
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.armedpineapple.innoextract.service.ExtractService
import uk.co.armedpineapple.innoextract.service.IExtractService
import java.io.File
import java.io.FileOutputStream

class RTP(internal val context: Context, internal val type: String) {
    internal val rtpRootPath = Environment.getExternalStorageDirectory()
            .absolutePath + File.separator + "JoiPlay" + File.separator + "RTP"
    /**
     * If getExternalFilesDir returns null, the string concatenation turns the path into one that
     * starts with "null".
     */
    internal val rtpDirectory: String = context.getExternalFilesDir(null)?.absolutePath + File.separator + "RTP"
    internal val downloadUrl = "https://www.rpgmakerweb.com/run-time-package"
    internal val xpArchiveName = "xp_rtp104e.exe"
    internal val vxArchiveName = "vx_rtp102e.zip"
    internal val aceArchiveName = "RPGVXAce_RTP.zip"

    // Folder name of the RTP for each engine type
    internal val displayNames = mapOf(
        "rpgmxp" to "RPGXP",
        "rpgmvx" to "RPGVX",
        "rpgmvxace" to "RPGVXACE",
        "mkxp-z" to "mkxp-z"
    )

    var extractService: IExtractService? = null
    var serviceBound = false

    internal fun extractSoundFont() {
        // The sound font goes to app/sf.sf2 inside this type's RTP folder, and the app directory
        // created here is the one isExtracted checks.
        val file = File(getRtpPath() + "/app/sf.sf2")
        if (!file.parentFile!!.exists()) {
            file.parentFile!!.mkdirs()
        }
        context.assets.open("sf.sf2").copyTo(FileOutputStream(file))
    }

    fun showNotExtractedDialog() {
        MaterialDialog(context).show {
            message(R.string.rtp_not_extracted)
            positiveButton(R.string.ok)
        }
    }

    fun showExtractedDialog() {
        MaterialDialog(context).show {
            message(R.string.rtp_extracted)
            positiveButton(R.string.ok)
        }
    }

    fun isExtracted(): Boolean {
        // A type missing from displayNames puts "null" into the path, because the map lookup
        // returns null.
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

        // An RTP left in the old folder is moved to the RTP root instead of installed again.
        if (File(rtpDirectory + File.separator + displayNames[type] + File.separator + "app").exists()) {
            val progressDialog = MaterialDialog(context).show {
                message(R.string.rtp_extracting)
                cancelable(false)
            }
            // The empty exception handler keeps a failure away from the thread's default handler.
            // invokeOnCompletion still receives the throwable, or null after a normal finish.
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                copyOldRtpFolder()
            }.invokeOnCompletion(CopyOldRtpCallback(progressDialog, this))
            return
        }

        // mkxp-z has no package to download. Only the bundled sound font is written, and the copy
        // runs on an IO thread; a failed copy is reported by the completion callback.
        if (type == "mkxp-z") {
            val progressDialog = MaterialDialog(context).show {
                message(R.string.rtp_extracting)
                cancelable(false)
            }

            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                extractSoundFontCoroutine()
            }.invokeOnCompletion(ExtractSoundFontCallback(progressDialog, this))

            return
        }


        // Types other than the three RPG Maker ones get an empty engine name in the message.
        val engine = when (type) {
            "rpgmxp" -> "RPG Maker XP"
            "rpgmvx" -> "RPG Maker VX"
            "rpgmvxace" -> "RPG Maker VX Ace"
            else -> ""
        }

        MaterialDialog(context).show {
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
            negativeButton(R.string.choose, click = ShowRtpChooserAction(this@RTP))
        }
    }

    /**
     * ServiceConnection callbacks arrive on the main thread. The binder is cast to
     * ExtractService.ServiceBinder, so a binding to any other service would fail here.
     */
    val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            val binder = service as ExtractService.ServiceBinder
            extractService = binder.service
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // extractService keeps its last value after a disconnect; only serviceBound records
            // that the service is gone.
            serviceBound = false
        }
    }

    /**
     * Static-style wrappers that forward to the matching instance methods of the given RTP.
     */
    companion object {
        fun showNotExtractedDialog(owner: RTP) = owner.showNotExtractedDialog()

        fun showExtractedDialog(owner: RTP) = owner.showExtractedDialog()

        fun extractSoundFont(owner: RTP) = owner.extractSoundFont()
    }
}

/**
 * Result of moving the old RTP folder; a null throwable means it moved.
 */
internal fun onCopyOldRtpFinished(t: Throwable?, rtp: RTP) {
    // invokeOnCompletion passes null after a normal finish, so null here means the old folder was
    // handled without error.
    if (t == null) {
        rtp.showExtractedDialog()
    } else {
        rtp.showNotExtractedDialog()
    }
}

/**
 * The extraction failed: the failure is logged, the progress dialog closed and the user told.
 */
internal fun onExtractFailure(progressDialog: MaterialDialog, t: Throwable?, rtp: RTP) {
    // The cause is logged only when there is one; the dialog is closed and the user told either
    // way.
    if (t != null) {
        android.util.Log.e("RTP", android.util.Log.getStackTraceString(t))
    }
    progressDialog.dismiss()
    rtp.showNotExtractedDialog()
}

/** Closes the progress dialog of a finished extraction and tells the user the RTP is ready. */
internal fun onExtractRtpDone(progressDialog: MaterialDialog, rtp: RTP) {
    progressDialog.dismiss()
    rtp.showExtractedDialog()
}
