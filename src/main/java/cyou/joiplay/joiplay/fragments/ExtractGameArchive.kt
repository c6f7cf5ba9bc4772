/*
 * Unpacks a game archive into a folder by trying formats in turn, then unpacks any asar bundle
 * found inside the result.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import cyou.joiplay.joiplay.enigma.EnigmaVB
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.File
import java.io.FileInputStream

internal fun extractGameArchive(gameF: File, gameFolder: String) {
    val enigmaVB = EnigmaVB(gameF.absolutePath)
    // EnigmaVB runs only when zip extraction fails, and 7z runs only when both fail.
    if (!FileUtils.extractZip(gameF.absolutePath, gameFolder)) {
        if (!enigmaVB.extract(gameFolder)) {
            val fileInputStream = FileInputStream(gameF)
            // 7z is tried only when available() reports more than 15 MiB (15728640 bytes), so
            // smaller files that fail zip and EnigmaVB stay unextracted.
            if (fileInputStream.available() > 1024 * 1024 * 15) {
                try {
                    FileUtils.extract7z(gameF, File(gameFolder))
                } catch (e: Exception) {
                    Log.d("JoiPlay", "7z error " + Log.getStackTraceString(e))
                }
            }
            fileInputStream.close()
        }
    }
    // This search runs whichever branch was taken above. Asar errors are only logged, so the
    // function does not throw from this step.
    val asar = LauncherUtils.findAsarFile(File(gameFolder))
    try {
        asar?.let { FileUtils.extractAsar(it.absolutePath, gameFolder) }
    } catch (e: Exception) {
        Log.d("JoiPlay", "Asar error " + Log.getStackTraceString(e))
    }
}
