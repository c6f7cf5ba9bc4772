/*
 * Runs an archive import. It lists the archive's entries, takes the game type and folder prefix
 * from the first entry matching a known signature, and extracts into a new random folder under
 * external storage. It then builds a SimpleGameEntry with its executable, title, folder and icon.
 * Progress updates, error dialogs and the final FinishImport step are posted to the main thread. A
 * failed detection or extraction dismisses the progress dialog and returns before any entry is
 * built.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Environment
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.joidec.JoiDec
import cyou.joiplay.joiplay.utilities.FileUtils
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref

internal fun LauncherFragment.processArchiveBody(
    progressDialog: Ref.ObjectRef<MaterialDialog?>,
    progressBar: LinearProgressIndicator,
    progressText: MaterialTextView,
) {
    val fileList = JoiDec.listFiles(archivePath, archivePassword)

    val progressList = mutableListOf<Pair<String, Int>>()

    val gameType = Ref.ObjectRef<String>().also { it.element = "" }

    val archivePrefix = Ref.ObjectRef<String>().also { it.element = "" }

    val exeFile = Ref.ObjectRef<String>().also { it.element = "" }

    runOnMainThread(SetProgressIndeterminateAction(progressBar))

    for (index in fileList.indices) {

        runOnMainThread(UpdateProgressAction(progressText, index, fileList, progressBar))

        val fileName = fileList[index]

        // The first file ending with a known suffix decides the game type and the archive prefix
        if (gameType.element.isNullOrBlank()) {
            // Once a type is found, this check is skipped, but every entry still gets a progress
            // update and its index in progressList.
            JoiPlay.gameSession.run {

                for (signature in ASSET_SIGNATURES) {

                    if (fileName.lowercase().endsWith(signature.path)) {

                        gameType.element = signature.type

                        // The prefix is everything before the signature path. For example, entry
                        // "MyGame/data/x.json" matching path "data/x.json" gives "MyGame/", which
                        // is then passed to extraction.
                        archivePrefix.element = fileName.substring(0, fileName.length - signature.path.length)

                        Log.d("JoiDec", archivePrefix.element.toString())

                        break
                    }
                }
            }
        }

        progressList.add(Pair(fileName, index))
    }

    if (gameType.element.isNullOrBlank()) {
        progressDialog.element!!.dismiss()
        runOnMainThread(ShowDetectFailureDialog(this))
        return
    }

    // The folder name is the first 12 hex digits of a random UUID with its dashes removed, e.g.
    // "123e4567e89b".
    val targetFolder =
        "${Environment.getExternalStorageDirectory().absolutePath}/JoiPlay/games/${
            UUID.randomUUID().toString().replace("-", "").substring(0, 12)
        }"
    val targetFolderFile = File(targetFolder)
    if (!targetFolderFile.exists()) {
        targetFolderFile.mkdirs()
    }
    // Lets the failure dialog delete what was extracted.
    gameEntry.path = targetFolder

    val result = JoiDec.extract(
        archivePath,
        targetFolder,
        archivePassword,
        archivePrefix.element,
        ExtractProgressListener(
            this,
            progressBar,
            fileList,
            progressText,
            progressList,
        )
    )

    runOnMainThread(ResetProgressBarAction(progressBar))

    // HasErrors still counts as usable, so an extraction with some failed entries goes on to
    // detection.
    if (result != JoiDec.Result.Success && result != JoiDec.Result.HasErrors) {
        progressDialog.element!!.dismiss()
        runOnMainThread(ShowArchiveErrorWithRetryDialog(this))
        return
    }

    // Auto-detect the game executable in the extracted folder
    if (exeFile.element.isNullOrBlank()) {
        // Only the top level of the target folder is scanned. If several .exe files exist, the
        // last one listed wins; if there are none, Game.exe in the target folder is assumed.
        File(targetFolder).listFiles()?.forEach { f ->
            if (f.extension.lowercase() == "exe") {
                exeFile.element = f.absolutePath
            }
        }
    }

    // Build the entry for the extracted game
    val gameEntry = LauncherFragment.SimpleGameEntry()
    gameEntry.executable = if (exeFile.element.isNullOrBlank()) "$targetFolder/Game.exe" else exeFile.element

    this.gameEntry = gameEntry

    val file = File(gameEntry.executable)

    try {

        // Title sources are tried in order and the first existing one wins. For example,
        // /games/ab/Start.exe first looks for /games/ab/Start.ini, then the System.json,
        // options.rpy and Config.tjs files; if none exist, the folder name becomes the title.
        val iniFile =
            File(file.parent + File.separator + file.nameWithoutExtension + ".ini")
        val mvFile = File(file.parent + File.separator + "www/data/System.json")
        val mvFile2 = File(file.parent + File.separator + "data/System.json")
        val rpyFile = File(file.parent + File.separator + "game/options.rpy")
        val kirikiriFile = File(file.parent + File.separator + "data/system/Config.tjs")

        when {

            iniFile.exists() -> gameEntry.title = FileUtils.readGameTitle(iniFile) ?: ""

            mvFile.exists() -> gameEntry.title = FileUtils.readGameTitle(mvFile) ?: ""

            mvFile2.exists() -> gameEntry.title = FileUtils.readGameTitle(mvFile2) ?: ""

            rpyFile.exists() -> gameEntry.title = FileUtils.readGameTitle(rpyFile) ?: ""

            kirikiriFile.exists() -> gameEntry.title = FileUtils.readGameTitle(kirikiriFile) ?: ""

            else -> gameEntry.title = file.parentFile.name ?: ""

        }

    } catch (e: Exception) {
        // A failure while reading a title is only logged, and the import continues.
        Log.d("Warning", Log.getStackTraceString(e))
    }

    // Falls back to the target folder when the executable path has no parent.
    gameEntry.folder = file.parent ?: targetFolder
    gameEntry.icon = FileUtils.findGameIcon(file)?.absolutePath ?: ""

    Log.d("SimpleGameEntry", gameEntry.toString())

    runOnMainThread(FinishImport((progressDialog),this))

}
