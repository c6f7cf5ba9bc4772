/*
 * Wraps one file as a flash Game, launches it, then closes the activity whether or not launching
 * worked.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.File

suspend fun launchSwfGame(
    file: File,
    activity: MainActivity
) {
    try {
        // For /games/demo.swf the first two fields are both demo, the folder is /games and the
        // file is demo.swf.
        val game =
            Game(file.nameWithoutExtension, file.nameWithoutExtension, file.parentFile.absolutePath, file.name, null, null, "flash", false)

        LauncherUtils.launchGame(activity, game)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    activity.finish()
}
