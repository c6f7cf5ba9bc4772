/*
 * Turns an incoming URI into a pending game entry. The path is resolved, the title is read from
 * the first engine config file found beside the executable, and then the entry's title,
 * executable, folder and icon are set. If the path fails, control passes to ProgressDialogRunnable
 * with code 1 and the entry is left untouched. The fields are written through a safe call, so
 * nothing is stored when intentGameEntry is null.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.net.Uri
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import cyou.joiplay.joiplay.utilities.RpgMakerDecrypter
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Resolves the given URI to a file path and fills intentGameEntry with title, folder, executable and icon;
 * run does blocking file reads.
 */
internal class TitleFromIntentCoroutine (
    private val fragment: LauncherFragment,
    private val uri: Uri,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val context: Context
    ) {

    fun run() {
        var gamePath: String?
        var title = ""

        // Any exception from path resolution is treated the same as a blank result.
        try {
            gamePath = RpgMakerDecrypter.getRealPath(fragment.requireContext(), uri)
        } catch (e: Exception) {
            gamePath = null
        }

        if (gamePath.isNullOrBlank()) {
            val activity = fragment.requireActivity()
            activity.runOnUiThread(ProgressDialogRunnable(progressDialog, context, 1))
            return
        }

        LogUtils.log("File path = $gamePath")

        if (gamePath.startsWith("file://"))
            gamePath = gamePath.removePrefix("file://")

        val executableFile = File(gamePath)

        try {
            val sep = File.separator
            val gamePathIni = File(executableFile.parent + sep + executableFile.nameWithoutExtension + ".ini")
            val gamePathWww = File(executableFile.parent + sep + "www/data/System.json")
            val gamePathData = File(executableFile.parent + sep + "data/System.json")
            val gamePathOptions = File(executableFile.parent + sep + "game/options.rpy")
            val gamePathConfig = File(executableFile.parent + sep + "data/system/Config.tjs")

            // The checks run in this order and the first existing file wins: <name>.ini,
            // www/data/System.json, data/System.json, game/options.rpy, data/system/Config.tjs. A
            // null read gives an empty title. If none of these files is present, the folder name
            // is used, so /sdcard/Foo/Game.exe yields Foo.
            title = if (gamePathIni.exists()) {
                FileUtils.readGameTitle(gamePathIni) ?: ""
            } else if (gamePathWww.exists()) {
                FileUtils.readGameTitle(gamePathWww) ?: ""
            } else if (gamePathData.exists()) {
                FileUtils.readGameTitle(gamePathData) ?: ""
            } else if (gamePathOptions.exists()) {
                FileUtils.readGameTitle(gamePathOptions) ?: ""
            } else if (gamePathConfig.exists()) {
                FileUtils.readGameTitle(gamePathConfig) ?: ""
            } else {
                executableFile.parentFile!!.name ?: ""
            }
        } catch (e: Exception) {
            // On any failure the title keeps its empty default, because the assignment never
            // completes.
            Log.d("Warning", Log.getStackTraceString(e))
        }

        fragment.intentGameEntry?.title = title
        fragment.intentGameEntry?.executable = executableFile.name
        fragment.intentGameEntry?.folder = executableFile.absoluteFile.parent.orEmpty()
        // An empty string stands for no icon found.
        fragment.intentGameEntry?.icon = FileUtils.findGameIcon(executableFile)?.absolutePath ?: ""
    }


    internal companion object {
        fun dismissAndShowPathError(progressDialog: Ref.ObjectRef<MaterialDialog?>, context: Context) {
            progressDialog.element!!.dismiss()

            MaterialDialog(context).apply {
                message(R.string.could_not_generate_file_path)
                positiveButton(R.string.close)
            }.show()
        }
    }

}
