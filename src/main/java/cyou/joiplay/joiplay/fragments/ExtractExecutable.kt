/*
 * Unpacks a game executable into the entry's folder, trying zip, then EnigmaVB, then 7z for large
 * files, and finally expands any asar archive found in that folder.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log

import cyou.joiplay.joiplay.enigma.EnigmaVB
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils

import java.io.File
import java.io.FileInputStream

suspend fun extractExecutable(
    executableFile: File,
    fragment: LauncherFragment
) {
    // A missing executable means there is nothing to unpack, so the function returns before any
    // extraction is tried.
    if (!executableFile.exists()) {
        return
    }

    val enigmaVB = EnigmaVB(executableFile.absolutePath)

    // Short-circuit order: EnigmaVB runs only if zip extraction returns false, and the 7z fallback
    // only if both return false.
    if (!FileUtils.extractZip(
            executableFile.absolutePath,
            fragment.gameEntry.folder
        ) && !enigmaVB.extract(fragment.gameEntry.folder)
    ) {
        val fis = FileInputStream(executableFile)
        if (fis.available() > 15 * 1024 * 1024) { // 15MB
            try {
                FileUtils.extract7z(executableFile, File(fragment.gameEntry.folder))
            } catch (e: Exception) {
                Log.d("JoiPlay", "7z error ${Log.getStackTraceString(e)}")
            }
        }
        fis.close()
    }

    val resourceAsar = LauncherUtils.findAsarFile(File(fragment.gameEntry.folder))
    if (resourceAsar != null) {
        try {
            FileUtils.extractAsar(resourceAsar.absolutePath, fragment.gameEntry.folder)
        } catch (e: Exception) {
            Log.d("JoiPlay", "Asar error ${Log.getStackTraceString(e)}")
        }
    }
}
