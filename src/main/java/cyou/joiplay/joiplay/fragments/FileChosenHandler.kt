/*
 * Handles the file picked in the game chooser. For a regular file, it fills the fragment's shared
 * gameEntry with the title, executable name, folder and icon, then opens the title dialog.
 * Directory picks change nothing. The title comes from the first engine config file found beside
 * the executable, or from the folder name if none is found.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.utilities.FileUtils
import java.io.File

class FileChosenHandler(
    private val fragment: LauncherFragment,
    private val chooser: MaterialDialog
) : (MaterialDialog, File) -> Unit {

    override fun invoke(dialog: MaterialDialog, file: File) {
        if (file.isFile) {
            fragment.gameEntry.executable = file.path
            try {
                val sp = File.separator
                // All paths are built from the executable's folder, so /g/Game.exe gives
                // /g/Game.ini and /g/www/data/System.json.
                val iniFile = File("${file.parent}${sp}${file.nameWithoutExtension}.ini")
                val wwwSystemFile = File("${file.parent}${sp}www/data/System.json")
                val systemFile = File("${file.parent}${sp}data/System.json")
                val optionsFile = File("${file.parent}${sp}game/options.rpy")
                val configFile = File("${file.parent}${sp}data/system/Config.tjs")

                // The title is read from the first engine config file found next to the executable
                fragment.gameEntry.title = when {
                    iniFile.exists() -> FileUtils.readGameTitle(iniFile)
                    wwwSystemFile.exists() -> FileUtils.readGameTitle(wwwSystemFile)
                    systemFile.exists() -> FileUtils.readGameTitle(systemFile)
                    optionsFile.exists() -> FileUtils.readGameTitle(optionsFile)
                    configFile.exists() -> FileUtils.readGameTitle(configFile)
                    else -> file.parentFile.name
                }.orEmpty()
            } catch (e: Exception) {
                Log.d("Warning", Log.getStackTraceString(e))
            }
            // This overwrites the path set above with the bare name, and the location is kept
            // separately in folder.
            fragment.gameEntry.executable = file.name
            fragment.gameEntry.folder = file.absoluteFile.parent.orEmpty()
            FileUtils.findGameIcon(file)?.absolutePath?.let {
                fragment.gameEntry.icon = it
            } ?: run {
                // When no icon is found, an empty string is stored, so an icon from an earlier
                // entry is not kept.
                fragment.gameEntry.icon = ""
            }
            Log.d("SimpleGameEntry", fragment.gameEntry.toString())
            // Runs only after every gameEntry field is set, and uses the chooser's context.
            LauncherFragment.showTitleDialog(fragment, chooser.context)
        }
    }
}
