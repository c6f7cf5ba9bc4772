/*
 * Sets the fragment's gameEntry type from a scan of its folder and executable file.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.joiplay.utilities.FileUtils

import java.io.File

suspend fun determineGameType(fragment: LauncherFragment) {
    fragment.gameEntry.type = FileUtils.findGameTypeAsync(
        File(fragment.gameEntry.folder),
        File(fragment.gameEntry.executable)
    )
}
