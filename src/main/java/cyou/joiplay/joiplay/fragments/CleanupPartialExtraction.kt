package cyou.joiplay.joiplay.fragments

import java.io.File

// Cleans up partially extracted game folder
internal fun cleanupPartialExtraction(fragment: LauncherFragment) {
    // Any failure, including a missing folder, is silently ignored.
    try {
        File(fragment.gameEntry.folder).deleteRecursively()
    } catch (_: Exception) {}
}
