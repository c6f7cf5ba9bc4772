/*
 * Deletes the game entry's directory tree on disk and ignores any exception the removal throws.
 */
package cyou.joiplay.joiplay.fragments

import java.io.File

/**
 * Delete extracted files
 */
internal fun deleteExtractedFiles(fragment: LauncherFragment) {
    try {
        val dir = File(fragment.gameEntry.path)
        dir.deleteRecursively()
    } catch (ignore: Exception) {}
}
