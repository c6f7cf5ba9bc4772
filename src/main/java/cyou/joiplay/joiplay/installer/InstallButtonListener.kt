/*
 * Starts a game install when the button is tapped: both buttons are hidden, the target folder
 * under external storage's JoiPlay/games is derived from the manifest id and checked, then
 * installGame runs on an IO coroutine, with uncaught failures reported through
 * InstallerExceptionHandler and the job's completion passed to InstallFailureHandler.
 */
package cyou.joiplay.joiplay.installer

import android.os.Environment
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class InstallButtonListener(
    private val activity: InstallerActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.installButton.visibility = View.INVISIBLE
        activity.cancelButton.visibility = View.INVISIBLE

        val gamePath = Environment.getExternalStorageDirectory().absolutePath
        val gamesFolder = File("${gamePath}/JoiPlay/games")
        val gameDir = "${gamePath}/JoiPlay/games/${activity.manifest?.id}"
        val gameFolder = File(gameDir)

        // The target must resolve strictly inside games: an id of "../x" resolves beside it and an
        // empty id resolves to games itself, so both are rejected.
        if (!gameFolder.canonicalPath.startsWith(gamesFolder.canonicalPath + File.separator)) {
            ErrorMessageTask(activity, IllegalArgumentException("Invalid game id")).run()
            return
        }

        CoroutineScope(Dispatchers.IO).launch(InstallerExceptionHandler(activity), block = installAction(gameFolder, activity, gameDir))
            .invokeOnCompletion(installResult(activity, gameFolder))
    }
}

private fun installAction(gameFolder: File, activity: InstallerActivity, gameDir: String): suspend CoroutineScope.() -> Unit =
    { activity.installGame(gameFolder, gameDir) }

private fun installResult(activity: InstallerActivity, gameFolder: File) =
    InstallerActivity.InstallFailureHandler(activity, gameFolder)
