/*
 * Restores a backup by unpacking the password-protected outer archive into bd. It then extracts
 * the three inner archives over the cache, internal files and external files folders.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.JoiPlay
import java.io.File
import net.lingala.zip4j.ZipFile

fun extractBackup(mFile: File, zPass: CharArray, bd: File, mainActivity: MainActivity) {
    val zf = ZipFile(mFile, zPass)

    if (!bd.exists()) {
        bd.mkdirs()
    }

    zf.extractAll(bd.absolutePath)

    val seperator = File.separator
    // These names match the ones BackupDialogAction gives the inner archives. RestoreCompletion
    // deletes bd afterwards.
    val cf = ZipFile(bd.absolutePath + seperator + "cache" + ".joiback")
    val ff = ZipFile(bd.absolutePath + seperator + "ff" + ".joiback")
    val eff = ZipFile(bd.absolutePath + seperator + "eff" + ".joiback")

    cf.extractAll(mainActivity.cacheDir.absolutePath)
    ff.extractAll(mainActivity.filesDir.absolutePath)
    eff.extractAll(JoiPlay.externalFilesDir!!.absolutePath)

    // The restarted screens show the restored games and settings, not the ones loaded before.
    JoiPlay.forgetLoaded()
}
