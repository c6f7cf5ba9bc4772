/*
 * Provides file-system helpers for a game launcher: copying and deleting folder trees, finding
 * which engine a game folder uses from marker files, reading a title from config files, choosing
 * an icon image, MIME lookup, path checks, and archive extraction through native functions and
 * JoiDec. findGameIcon relies on the type strings returned by findGameType, and its deep search is
 * filtered by isNotReservedFolder. Most failures are written to Log.d and, on a separate IO
 * coroutine, to LogUtils.log using JoiPlay.appContext instead of being thrown; copyDirectory and
 * extract7z do throw. The suspend wrappers run the blocking versions on Dispatchers.IO.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.joidec.JoiDec
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FileUtils {

    val pluginScriptNames = listOf(
        "archeia_steamworks.js",
        "khascore.js",
        "khasgraphics.js",
        "khasadvancedlighting.js",
        "khasultralighting.js",
        "hime_pretitleevents.js",
        "clipboard_llule.js"
    )

    /**
     * These bodies are native (JNI); a library providing them must already be loaded when one is
     * first called, or the call throws UnsatisfiedLinkError.
     */
    private external fun extractRGSSA(archivePath: String, outputPath: String): Boolean
    external fun extractAsar(archivePath: String, outputPath: String): Boolean
    external fun extractZip(archivePath: String, outputPath: String): Boolean
    /**
     * Unlike the Boolean extractors this returns an Int, and extractCabArchive discards it.
     */
    external fun extractCAB(archivePath: String, outputPath: String): Int
    external fun PEGetSectionAddress(filePath: String, sectionName: String):Long

    /**
     * Copies the tree recursively and overwrites files that already exist in the target; an
     * IOException is thrown only when the target is an existing file.
     */
    fun copyDirectory(sourceDirectory: File, targetDirectory: File) {
        if (targetDirectory.isFile) {
            throw IOException("Target is a file.")
        } else {
            if (!targetDirectory.exists()) {
                targetDirectory.mkdirs()
            }
            // listFiles returns null when the source is missing, unreadable or not a directory,
            // and the !! then throws NullPointerException.
            val files = sourceDirectory.listFiles()
            for (file in files!!) {
                // The target path is built by removing the source prefix from each child path,
                // e.g. source /a, target /b, child /a/x.txt gives /b/x.txt.
                val copiedFile = File(targetDirectory.absolutePath + file.absolutePath.removePrefix(sourceDirectory.absolutePath))
                // Skip the target directory itself and its parent
                if (!file.absolutePath.contentEquals(targetDirectory.absolutePath) && !file.absolutePath.contentEquals(targetDirectory.parentFile?.absolutePath)) {
                    if (file.isFile) {
                        // use closes both streams even when the copy throws.
                        FileInputStream(file).use { input ->
                            FileOutputStream(copiedFile).use { output -> input.copyTo(output, DEFAULT_BUFFER_SIZE) }
                        }
                    } else if (file.isDirectory) {
                        // The recursive call creates the subdirectory through its own mkdirs step.
                        copyDirectory(file, copiedFile)
                    }
                }
            }
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries; a
     * plain file has a null listing and is deleted directly.
     */
    fun deleteDirectory(dir: File) {
        try {
            val treeFiles = dir.listFiles()
            if (treeFiles != null) {
                for (element in treeFiles) {
                    // Entries equal to the parent path are skipped so the walk never climbs
                    // upward.
                    if (element.absolutePath != dir.parentFile?.absolutePath.orEmpty()) {
                        if (element.name != "." && element.name != "..") {
                            deleteDirectory(element)
                        }
                    }
                }
            }
            // A failed delete is logged, not thrown, so callers cannot tell it happened; the log
            // needs JoiPlay.appContext to be set.
            if(!dir.delete()){
                val log = "FileUtils : Failed to delete ${dir.absolutePath}"
                val context = JoiPlay.appContext!!
                Log.d("JoiPlay",log)
                // The log write is launched on a fresh scope and not awaited, so this method
                // returns before it finishes.
                CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                    LogUtils.log(context, log)
                }
            }
        } catch (exception: Exception) {
            val log = "FileUtils : ${Log.getStackTraceString(exception)}"
            val context = JoiPlay.appContext!!
            Log.d("JoiPlay",log)
            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.log(context, log)
            }
        }
    }

    suspend fun deleteDirAsync(dir: File) {
        withContext(Dispatchers.IO) {
            deleteDirectory(dir)
        }
    }

    /**
     * Returns at once; the RGSSA archive is extracted on an IO coroutine into the folder that
     * holds it, and every dialog change is posted to the main looper.
     */
    fun extractRGSSAWithProgress(file: File, context: Context) {
        // Shared with ProgressDialogRunnable and RgssaExtractError; the success path dismisses
        // whatever dialog it holds.
        val progDialog = Ref.ObjectRef<MaterialDialog?>()
        val handler = Handler(Looper.getMainLooper())
        handler.post(ProgressDialogRunnable(progDialog, 1, context))

        // Starts true and is overwritten by the native result; the completion handler reads it
        // after the coroutine ends.
        var isExtractionSuccessful = true
        CoroutineScope(Dispatchers.IO).launch {
            val resultCode = extractRGSSA(file.absolutePath, file.parent)

            isExtractionSuccessful = resultCode
        }.invokeOnCompletion { exception ->
            if (exception != null || !isExtractionSuccessful) {
                // An exception occurred during extraction or the extraction failed.
                handler.post { RgssaExtractError.showExtractError(progDialog, context) }
            } else {
                // The archive is only deleted after a successful extraction, and the message shown
                // depends on whether that delete worked.
                var isArchiveDeleted = true
                try {
                    val extractedArchiveFile = File(file.absolutePath)
                    // File.delete reports failure by returning false; a throw counts as a failure
                    // too.
                    isArchiveDeleted = extractedArchiveFile.delete()
                } catch (e: Exception) {
                    isArchiveDeleted = false
                }
                // invokeOnCompletion runs on the thread that finished the job, so the UI work is
                // posted to the main thread.
                handler.post(Runnable {
                    progDialog.element?.dismiss()
                    val dialog = MaterialDialog(context)
                    dialog.message(if (isArchiveDeleted) R.string.archive_extracted else R.string.archive_extracted_but_could_not_deleted)
                    dialog.positiveButton(R.string.ok, click = { dialog.dismiss() })
                    dialog.show()
                })
            }
        }
    }


    /**
     * Checks run top to bottom and the first match wins, so order matters: a folder with both
     * js/rmmz_core.js and www/js/rpg_core.js is reported as rpgmmz.
     */
    fun findGameType(root: File, execFile: File): String {
        Log.d("JoiPlay","Searching game in ${root.absolutePath}")
        when {
            File("${root.absolutePath}/js/rmmz_core.js").exists() -> return "rpgmmz"
            File("${root.absolutePath}/www/js/rpg_core.js").exists() || File("${root.absolutePath}/js/rpg_core.js").exists() -> return "rpgmmv"
            // Each RGSS engine matches on the default archive, the Data/System file, or an archive
            // named after the executable.
            File("${root.absolutePath}/Game.rgss3a").exists() || File("${root.absolutePath}/Data/System.rvdata2").exists() || File("${root.absolutePath}/${execFile.nameWithoutExtension}.rgss3a").exists() -> return "rpgmvxace"
            File("${root.absolutePath}/Game.rgss2a").exists() || File("${root.absolutePath}/Data/System.rvdata").exists() || File("${root.absolutePath}/${execFile.nameWithoutExtension}.rgss2a").exists() -> return "rpgmvx"
            // matches needs the whole file name to fit the pattern, and == true turns a null
            // listing into false; this test sits before the rpgmxp test, so such a folder with
            // Game.rgssad is reported as mkxp-z.
            root.listFiles()?.any { it.name.matches(Regex("x64-msvcrt-ruby.*")) } == true -> return "mkxp-z"
            File("${root.absolutePath}/Game.rgssad").exists() || File("${root.absolutePath}/Data/System.rxdata").exists() || File("${root.absolutePath}/${execFile.nameWithoutExtension}.rgssad").exists() -> return "rpgmxp"
            File("${root.absolutePath}/tyrano").exists() -> return "tyrano"
            File("${root.absolutePath}/package.nw").exists() -> return "construct"
            File("${root.absolutePath}/root.pfs").exists() -> return "artemis"
            File("${root.absolutePath}/data.xp3").exists() || File("${root.absolutePath}/data/startup.tjs").exists() -> return "kirikiri2"
            listOf("0.txt","00.txt","nscr_sec.dat","nscript.___","nscript.dat","pscript.dat").any { File("${root.absolutePath}/$it").exists() } -> return "nscripter"
            // The html and flash types come from the executable extension, and only after every
            // marker-file test has missed.
            execFile.extension == "html" -> return "html"
            execFile.extension == "swf" -> return "flash"
            // Tested last, and any entry named game or renpy qualifies, file or folder.
            File("${root.absolutePath}/renpy").exists() || File("${root.absolutePath}/game").exists() -> return "renpy"

        }
        // An empty string means no engine was recognised; findGameIcon then returns null.
        return ""
    }

    suspend fun findGameTypeAsync(gfolder: File, file: File): String {
        return withContext(Dispatchers.IO) {
            findGameType(gfolder, file)
        }
    }

    /**
     * Free heap is maxMemory minus used memory (totalMemory minus freeMemory). E.g. max 256 MB,
     * total 200, free 50: used 150, available 106, so a request of 120 MB triggers gc, a 50 ms
     * sleep and a retry. This blocks the caller, and each retry recurses.
     */
    fun awaitFreeMemory(reqSize: Long) {
        val runtime = Runtime.getRuntime()
        if (reqSize >= runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) {
            Runtime.getRuntime().gc()
            Thread.sleep(50)
            awaitFreeMemory(reqSize)
        }
    }

    /**
     * Picks a parser by the end of the file name; the test has no dot, so any name ending in these
     * letters qualifies. Read errors are logged and give null.
     */
    fun readGameTitle(iniFile: File): String? {
        if (!iniFile.exists()) {
            return null
        } else {
            when {
                iniFile.name.endsWith("ini") -> {
                    val iniFileStream = FileInputStream(iniFile)
                    try {
                        val inReader = BufferedReader(InputStreamReader(iniFileStream, "UTF-8"))
                        var iniFileLine = inReader.readLine()
                        while (iniFileLine != null) {
                            if (iniFileLine.contains("=")) {
                                // split cuts at every '=', so "Title=A=B" returns "A"; no trimming
                                // is done, so "Title = X" does not match.
                                val iniFileLines = iniFileLine.split("=")
                                if (iniFileLines[0].contentEquals("Title")) {
                                    return iniFileLines[1]
                                }
                            }
                            iniFileLine = inReader.readLine()
                        }
                    } catch (exception: Exception) {
                        val log = "RGA : ${Log.getStackTraceString(exception)}"
                        val context = JoiPlay.appContext!!
                        Log.d("JoiPlay",log)
                        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                            LogUtils.log(context, log)
                        }
                    } finally {
                        iniFileStream.close()
                    }
                    return null
                }
                iniFile.name.endsWith("json") -> {
                    try {
                        val jsonString = iniFile.readText(Charsets.UTF_8)
                        val jsonObject = JSONObject(jsonString)
                        // getString throws when gameTitle is missing, which is logged and gives
                        // null.
                        return jsonObject.getString("gameTitle")
                    } catch (exception: Exception) {
                        val log = "RGA : ${Log.getStackTraceString(exception)}"
                        val context = JoiPlay.appContext!!
                        Log.d("JoiPlay",log)
                        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                            LogUtils.log(context, log)
                        }
                    }
                    return null
                }
                iniFile.name.endsWith("rpy") -> {
                    val iniFileStream = FileInputStream(iniFile)
                    try {
                        val inReader = BufferedReader(InputStreamReader(iniFileStream, "UTF-8"))
                        var iniFileLine = inReader.readLine()
                        while (iniFileLine != null) {
                            if (iniFileLine.contains("config.name")) {
                                // A line containing config.name but no '=' makes index 1 throw;
                                // that is caught and gives null.
                                val iniFileLines = iniFileLine.split("=")
                                // E.g. `define config.name = _("My Game")` splits into two parts,
                                // and removing _ ( ) and quotes leaves " My Game" with its leading
                                // space. Underscores inside the title are removed too.
                                return iniFileLines[1].replace("_", "").replace("(", "")
                                    .replace(")", "").replace("\"", "")
                            }
                            iniFileLine = inReader.readLine()
                        }
                    } catch (exception: Exception) {
                        val log = "RGA : ${Log.getStackTraceString(exception)}"
                        val context = JoiPlay.appContext!!
                        Log.d("JoiPlay",log)
                        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                            LogUtils.log(context, log)
                        }
                    } finally {
                        iniFileStream.close()
                    }
                    return null
                }
                iniFile.name.endsWith("tjs") -> {
                    val iniFileStream = FileInputStream(iniFile)
                    try {
                        val inReader = BufferedReader(InputStreamReader(iniFileStream, "UTF-8"))
                        var iniFileLine = inReader.readLine()
                        while (iniFileLine != null) {
                            if (iniFileLine.contains("System.title")) {
                                val iniFileLines = iniFileLine.split("=")
                                // Same approach as the rpy case, also dropping ';', so
                                // `System.title = "Demo";` gives " Demo".
                                return iniFileLines[1].replace("_", "").replace("(", "")
                                    .replace(")", "").replace("\"", "").replace(";", "")
                            }
                            iniFileLine = inReader.readLine()
                        }
                    } catch (exception: Exception) {
                        val log = "RGA : ${Log.getStackTraceString(exception)}"
                        val context = JoiPlay.appContext!!
                        Log.d("JoiPlay",log)
                        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                            LogUtils.log(context, log)
                        }
                    } finally {
                        iniFileStream.close()
                    }
                    return null
                }

            }
            // Any other file type has no parser and gives null.
            return null
        }
    }

    /**
     * Any exception, including a null parentFile, gives null instead of being thrown.
     */
    fun findGameIcon(execFile: File): File? {
        try {
            val gameRootDir = execFile.parentFile.absolutePath
            val gameType = findGameType(File(gameRootDir), execFile)
            val exts = listOf("jpg", "jpeg", "png", "webp", "ico")

            // Extension matching is case-sensitive, so "ICON.PNG" is not found; a null listing
            // gives null.
            fun Array<out File>?.findFileWithExt(extensions: List<String>): File? {
                return this?.firstOrNull { it.extension in extensions }
            }

            // Walks the whole tree top-down and returns the first entry whose path passes
            // isNotReservedFolder and has an image extension.
            fun deepSearchGameFile(): File? {
                return File(gameRootDir).walkTopDown().find { it.isNotReservedFolder() && (it.extension in exts) }
            }

            // Search order: game root, Graphics/Titles, Graphics/Titles1, then the deep search.
            fun altSearchGameFile(): File? {
                File(gameRootDir).listFiles().findFileWithExt(exts)?.let { return it }
                val gamePicFolder1 = File("$gameRootDir/Graphics/Titles")
                val gamePicFolder2 = File("$gameRootDir/Graphics/Titles1")
                if (gamePicFolder1.exists()) {
                    gamePicFolder1.listFiles().findFileWithExt(exts)?.let { return it }
                }
                if (gamePicFolder2.exists()) {
                    gamePicFolder2.listFiles().findFileWithExt(exts)?.let { return it }
                }
                return deepSearchGameFile()
            }

            when (gameType) {
                "rpgmmv" -> {
                    val iconPath = "$gameRootDir/www/icon/icon.png"
                    val imageFile = File(iconPath)
                    if (imageFile.exists()) {
                        return imageFile
                    } else {
                        File(gameRootDir).listFiles().findFileWithExt(exts)?.let { return it }
                        // This path sits under www even for the rpgmmz type.
                        File("$gameRootDir/www/img/pictures").listFiles().findFileWithExt(exts)?.let { return it }
                        return deepSearchGameFile()
                    }
                }
                "rpgmmz" -> {
                    val iconPath = "$gameRootDir/icon/icon.png"
                    val imageFile = File(iconPath)
                    if (imageFile.exists()) {
                        return imageFile
                    } else {
                        File(gameRootDir).listFiles().findFileWithExt(exts)?.let { return it }
                        File("$gameRootDir/www/img/pictures").listFiles().findFileWithExt(exts)?.let { return it }
                        return deepSearchGameFile()
                    }
                }
                "rpgmvxace", "mkxp-z", "rpgmvx", "rpgmxp" -> return altSearchGameFile()
                "tyrano","html" -> return File(gameRootDir).listFiles().findFileWithExt(exts)
                "renpy" -> {
                    val renpyWindowIcon = File("$gameRootDir/game/gui/window_icon.png")
                    val renpyIcon = File("$gameRootDir/game/icon.png")
                    val renpyAdaptiveIcon = File("$gameRootDir/game/android-icon_foreground.png")
                    val renpyIcon2 = File("$gameRootDir/icon.ico")
                    // First existing file wins: adaptive foreground, game/icon.png, root icon.ico,
                    // then gui/window_icon.png.
                    return when {
                        renpyAdaptiveIcon.exists() -> renpyAdaptiveIcon
                        renpyIcon.exists() -> renpyIcon
                        renpyIcon2.exists() -> renpyIcon2
                        renpyWindowIcon.exists() -> renpyWindowIcon
                        else -> deepSearchGameFile()
                    }
                }
            }
        } catch (exception: Exception) {
            return null
        }
        // Reached by types with no branch (construct, artemis, kirikiri2, nscripter, flash and the
        // empty string).
        return null
    }

    /**
     * Web and font extensions come from a fixed table; other extensions go to the platform map,
     * which can return null. Matching is case-sensitive.
     */
    fun getMimeType(file: File): String? {
        val extension = file.extension
        return when (extension) {
            "js" -> "text/javascript"
            "woff" -> "application/font-woff"
            "woff2" -> "application/font-woff2"
            "ttf" -> "font/truetype"
            "eot" -> "application/vnd.ms-fontobject"
            "svg" -> "image/svg+xml"
            "wasm" -> "application/wasm"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
    }

    /**
     * Checks if the given path is an external storage path or if the app is running on Android 11 (API level 30) or newer.
     *
     * @param path The file path to check.
     * @return True if the given path is an external storage path or if the app is running on Android 11 or newer, false otherwise.
     */
    fun isExternalStoragePath(path: String): Boolean {
        // startsWith has no separator check, so any path that begins with this string passes.
        val sdCardDrivePath = Environment.getExternalStorageDirectory().absolutePath
        return path.startsWith(sdCardDrivePath) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }


    /**
     * The test is a substring match on the whole lowercased path, so any ancestor folder counts: a
     * file under /games/MySystemGame/ is excluded because the path contains "system".
     */
    fun File.isNotReservedFolder():Boolean {
        return !(this.absolutePath.lowercase(Locale.getDefault()).contains("gui")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("animations")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("characters")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("faces")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("parallaxes")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("battlebacks1")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("battlebacks2")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("sv_actors")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("sv_enemies")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("system")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("tilesets")
                || this.absolutePath.lowercase(Locale.getDefault()).contains("fogs"))
    }

    /**
     * Lowercases the path, drops the extension and removes the listed punctuation; spaces, dots,
     * slashes and underscores stay. E.g. "/g/Hero's-Sword [v2].png" becomes "/g/herossword v2".
     */
    fun File.toSearchKey(): String {
        return this.absolutePath.lowercase()
            .removeSuffix(".${this.extension}")
            .replace("$","")
            .replace("%","")
            .replace("&","")
            .replace("+","")
            .replace("^","")
            .replace("\"","")
            .replace("'","")
            .replace("#","")
            .replace("-","")
            .replace("!","")
            .replace("{","")
            .replace("}","")
            .replace("[","")
            .replace("]","")
            .replace("(","")
            .replace(")","")
            .replace("?","")
    }


    suspend fun writeIsToFileAsync(inputStream: InputStream, destination: File) {
        withContext(Dispatchers.IO) {
            try {
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytesRead: Int
                // The stream is read in DEFAULT_BUFFER_SIZE chunks. The destination is created
                // even when the input is empty, and closed even when a write fails. Errors are
                // logged rather than thrown, and inputStream is left open for the caller.
                bytesRead = inputStream.read(buffer)
                // An existing destination is truncated and overwritten.
                FileOutputStream(destination).use { outputStream ->
                    while (bytesRead != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        bytesRead = inputStream.read(buffer)
                    }
                }
            } catch (exception: Exception) {
                val log = "FileUtils : ${Log.getStackTraceString(exception)}"
                val context = JoiPlay.appContext!!
                Log.d("JoiPlay",log)
                CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                    LogUtils.log(context, log)
                }
            }
        }
    }


    /**
     * Creates the folder if needed; the native result code is discarded, so failures are not
     * reported to the caller.
     */
    fun extractCabArchive(archive: File, folder: File) {
        if (!folder.exists()) folder.mkdirs()
        extractCAB(archive.absolutePath, folder.absolutePath)
    }

    suspend fun extractCABAsync(archive: File, folder: File) {
        withContext(Dispatchers.IO) {
            extractCabArchive(archive, folder)
        }
    }

    /**
     * Same as isExternalStoragePath, so on API 30 and above it is true for every path.
     */
    fun isExternal(path: String): Boolean = isExternalStoragePath(path)

    /**
     * canWrite returns false for a path that does not exist.
     */
    fun isWritable(path: String): Boolean = File(path).canWrite()

    /** Extracts a 7z (or any other archive libarchive reads) into [folder]; throws when it fails. */
    fun extract7z(archive: File, folder: File) {
        if (!folder.exists()) folder.mkdirs()
        // The two empty strings are passed through unchanged, and progress updates are ignored;
        // the call returns only when JoiDec has finished.
        val result = JoiDec.extract(archive.absolutePath, folder.absolutePath, "", "", object : JoiDec.ProgressListener {
            override fun onProgress(progress: Int) {}
        })
        // Any result other than Success becomes an IOException naming that result.
        if (result != JoiDec.Result.Success) throw IOException("7z extraction failed: $result")
    }
}
