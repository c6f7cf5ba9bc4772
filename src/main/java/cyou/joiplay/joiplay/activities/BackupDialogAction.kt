/*
 * Backs up the app's cache, internal files and external files folders into a chosen folder. Each
 * folder is zipped into a temporary inner archive. The three inner archives are then added to one
 * password-protected archive named by the current time. The work runs on an IO coroutine. Uncaught
 * failures go to BackupErrorHandler, and cleanup and the success dialog go to BackupCompletion.
 */
package cyou.joiplay.joiplay.activities

import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

class BackupDialogAction(private val progText: TextView, private val mainActivity: MainActivity, private val progDialog: MaterialDialog, private val zPass: CharArray, private val zParams: ZipParameters, private val zParamsE: ZipParameters):(MaterialDialog, File) -> Unit {
    override fun invoke(dialog: MaterialDialog, folder: File) {
        progText.text = mainActivity.translatedActivity.getString(R.string.backup_creating)
        progDialog.show()

        // The holders are created before launch so the completion handler, built outside the
        // coroutine, can read archives assigned inside it. An entry stays null if the job fails
        // before reaching it.
        val bf = Ref.ObjectRef<ZipFile>()
        val cf = Ref.ObjectRef<ZipFile>()
        val ff = Ref.ObjectRef<ZipFile>()
        val eff = Ref.ObjectRef<ZipFile>()

        CoroutineScope(Dispatchers.IO).launch(BackupErrorHandler(mainActivity)) {
            // A 15-character date-time stamp plus the extension names the outer archive. Only this
            // archive gets zPass.
            val bfName = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".joiback"
            val seperator = File.separator
            bf.element = ZipFile(folder.absolutePath + seperator + bfName, zPass)
            // The inner archive names are fixed, and extractBackup opens them by the same names.
            cf.element = ZipFile(folder.absolutePath + seperator + "cache" + ".joiback")
            ff.element = ZipFile(folder.absolutePath + seperator + "ff" + ".joiback")
            eff.element = ZipFile(folder.absolutePath + seperator + "eff" + ".joiback")

            // Pack app data into three inner archives, then bundle them into the password-protected backup
            cf.element!!.addFolder(mainActivity.cacheDir, zParams)
            ff.element!!.addFolder(mainActivity.filesDir, zParams)
            eff.element!!.addFolder(JoiPlay.externalFilesDir, zParams)

            bf.element!!.addFile(cf.element!!.file, zParamsE)
            bf.element!!.addFile(ff.element!!.file, zParamsE)
            bf.element!!.addFile(eff.element!!.file, zParamsE)

        }
                .invokeOnCompletion(BackupCompletion(progDialog, cf, ff, eff, mainActivity, bf))
    }
}
