package cyou.joiplay.joiplay.utilities

import java.io.File

// Copies files from the old RTP folder to the new one, and deletes the old folder.
internal suspend fun RTP.copyOldRtpFolder() {
    val oldFolder = File(rtpDirectory + File.separator + displayNames[type])
    oldFolder.copyRecursively(File(getRtpPath()))
    // Runs only after copyRecursively returns, so a copy that throws leaves the old folder in
    // place.
    oldFolder.deleteRecursively()
}
