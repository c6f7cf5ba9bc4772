/*
 * Packs a folder into a zip archive and unpacks such archives into a directory entry by entry,
 * reporting progress to an optional Material progress bar on the main thread. It can also extract
 * one named entry, read a "game.cfg" entry into a Game, and check that an archive is valid.
 * Blocking work runs on Dispatchers.IO, and zip4j work is either run synchronously or polled
 * through the ZipFile's ProgressMonitor until it leaves BUSY. Every outcome goes to Logcat and,
 * through a fire-and-forget coroutine, to LogUtils with JoiPlay.appContext, which must be non-null
 * before any call that logs.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.progress.ProgressMonitor

object RGA {
    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the test. The
     * appended separator stops a sibling prefix from matching: with base "/data/games",
     * "/data/games2/x" is rejected while "/data/games/x" and the base itself pass.
     */
    private fun isInside(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Returns true only when dir exists and polling ends without an exception; a missing dir or
     * any thrown exception yields false. Any existing archive file is deleted first, so the result
     * holds only the folder's current contents.
     */
    suspend fun rgaAsync(zF: ZipFile, dir: File, progressBar: LinearProgressIndicator?): Boolean =
        withContext(Dispatchers.IO) {
            try {
                if (dir.exists()) {
                    if (zF.file.exists()) zF.file.delete()
                    val par = ZipParameters()
                    // The contents of dir go to the archive root instead of sitting under a folder
                    // named after dir.
                    par.isIncludeRootFolder = false
                    // Makes addFolder return at once while zip4j compresses on its own thread,
                    // which is why the loop below must poll.
                    zF.isRunInThread = true
                    zF.addFolder(dir, par)
                    // Poll zip4j until the background compression finishes; the bar is set on the
                    // main thread.
                    while (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                        if (progressBar != null) {
                            val percentDone = zF.progressMonitor.percentDone
                            // The percentage is read into a local first, so the posted lambda uses
                            // this round's value.
                            Handler(Looper.getMainLooper()).post { progressBar.setProgress(percentDone) }
                        }
                        // The monitor's state is a plain field written by zip4j's thread; the pause
                        // makes each round read it anew instead of spinning on a stale value.
                        Thread.sleep(10)
                    }
                    return@withContext true
                }
            } catch (e: Exception) {
                return@withContext false
            }
            return@withContext false
        }

    /**
     * Creates dir if it is missing, then extracts every header in archive order. A failing entry
     * is logged and skipped, and extraction goes on. The result is false only when the archive
     * file does not exist; otherwise it is true even if some entries failed.
     */
    suspend fun unrgaAsync(
        context: Context,
        zF: ZipFile,
        dir: File,
        progressBar: LinearProgressIndicator?
    ): Boolean = withContext(Dispatchers.IO) {
        if (!dir.exists()) {
            dir.mkdirs()
        }

        // Check if the zip file exists
        if (!zF.file.exists()) {
            val errorMsg = "RGA : File " + zF.file.absolutePath + " does not exists."
            val appContext = JoiPlay.appContext!!
            Log.d("JoiPlay", errorMsg)
            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.logMessage(appContext, errorMsg)
            }
            return@withContext false
        }

        // Log extraction start
        val startExtractionMsg = "RGA : Extracting " + zF.file.name
        val startContext = JoiPlay.appContext!!
        Log.d("JoiPlay", startExtractionMsg)
        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
            LogUtils.logMessage(startContext, startExtractionMsg)
        }

        val handler = Handler(Looper.getMainLooper())
        val progress = Ref.FloatRef()
        val headers = zF.fileHeaders
        // Starts at the entry count and drops by one per success, so at the end it equals the
        // number of failed entries.
        var errorCount = headers.size
        // The archive's byte count, from available() on a fresh stream, is the denominator for
        // progress.
        var fileSize = FileInputStream(zF.file).use { it.available() }
        // Each extractFile call below now blocks until its entry is written.
        zF.isRunInThread = false
        val extractFailures = mutableListOf<String>()
        var extractedSize = 0f

        for (h in headers) {
            var headerName = h.fileName
            if (!h.isFileNameUTF8Encoded) {
                headerName = String(
                    h.fileName.toByteArray(),
                    charset = Charsets.UTF_8
                )
            }

            // Set before the entry is extracted, so it reflects only earlier entries. Example:
            // after 25 MB of compressed entries from a 100 MB archive, this gives 25.
            progress.element = (extractedSize / fileSize) * 100

            try {
                val target = File(dir.absolutePath + File.separator + headerName)
                // An entry such as "../x" resolves outside dir and throws here. The catch below
                // records it as a failure, so nothing is written for it.
                if (!isInside(dir, target)) {
                    throw IOException("Entry is outside of the target directory : " + headerName)
                }

                // Directory entries are only created here. They count as successes, but they add
                // nothing to extractedSize and post no bar update.
                if (h.isDirectory) {
                    target.mkdirs()
                } else {
                    // Passing headerName as the new file name makes the written file use the same
                    // name that the containment check tested.
                    zF.extractFile(h, dir.absolutePath, headerName)
                    // Wait until zip4j finishes extracting this entry
                    while (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                    }
                    handler.post(UiUpdateRunnable(progressBar, progress, 2))
                    // Compressed size is summed because the denominator is the archive's size on
                    // disk, not the unpacked total.
                    extractedSize += h.compressedSize.toFloat()
                }
                errorCount--
            } catch (e: Exception) {
                // The failure list keeps the header's raw name, not headerName.
                extractFailures.add(h.fileName)
                val failMsg = "Could not extract : " + h.fileName + ". Exception : " + e.message
                val appContext = JoiPlay.appContext!!
                Log.d("JoiPlay", failMsg)
                CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                    LogUtils.logMessage(appContext, failMsg)
                }
            }
        }

        // Log failed extractions if any
        if (extractFailures.isNotEmpty()) {
            val failedCountMsg = "RGA : Could not extract " + extractFailures.size + " file(s)"
            val appContext = JoiPlay.appContext!!
            Log.d("JoiPlay", failedCountMsg)
            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.logMessage(appContext, failedCountMsg)
            }
        }

        // Log extraction completion
        val extractionCompleteMsg =
            "RGA : File " + zF.file.absolutePath + " extracted. Error count = " + errorCount
        val completeContext = JoiPlay.appContext!!
        Log.d("JoiPlay", extractionCompleteMsg)
        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
            LogUtils.logMessage(completeContext, extractionCompleteMsg)
        }
        return@withContext true
    }

    /**
     * Moves the blocking single-entry extraction onto the IO dispatcher and returns its result
     * unchanged.
     */
    suspend fun extractFileAsync(uri: String, zF: ZipFile, destination: File): Boolean =
        withContext(Dispatchers.IO) {
            return@withContext extractFile(uri, zF, destination)
        }

    /**
     * Extracts the entry named uri under destination's parent directory, keeping the entry's own
     * path beneath it. It returns false if the archive is missing, if the entry would land outside
     * that parent, or if extraction throws.
     */
    fun extractFile(uri: String, zF: ZipFile, destination: File): Boolean {
        if (!zF.file.exists()) {
            val notFoundMsg = "RGA : File " + zF.file.absolutePath + " does not exists."
            val appContext = JoiPlay.appContext!!
            Log.d("JoiPlay", notFoundMsg)
            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.logMessage(appContext, notFoundMsg)
            }
            return false
        }
        // A file already at destination is removed before extraction.
        if (destination.exists()) {
            destination.delete()
        }

        if (!destination.parentFile.exists()) {
            destination.parentFile.mkdirs()
        }
        try {
            // uri is resolved against the same parent that zip4j writes into, so "../" names are
            // rejected before anything is written.
            if (!isInside(destination.parentFile, File(destination.parentFile, uri))) {
                throw IOException("Entry is outside of the target directory : " + uri)
            }
            // When the shared ZipFile is still busy, for example while rgaAsync runs in its own
            // thread, a second ZipFile on the same file does this extraction instead of waiting.
            if (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                val busyMsg = "RGA : Zip4j is busy. Creating new ZipFile to extract file."
                val appContext = JoiPlay.appContext!!
                Log.d("JoiPlay", busyMsg)
                CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                    LogUtils.logMessage(appContext, busyMsg)
                }
                ZipFile(zF.file).extractFile(uri, destination.parentFile.absolutePath)
            } else {
                zF.extractFile(uri, destination.parentFile.absolutePath)
            }
        } catch (e: Exception) {
            val errorMsg = "RGA : " + Log.getStackTraceString(e)
            val appContext = JoiPlay.appContext!!
            Log.d("JoiPlay", errorMsg)
            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.logMessage(appContext, errorMsg)
            }
            return false
        }

        val extractedMsg = "RGA : File " + destination.absolutePath + " extracted."
        val appContext = JoiPlay.appContext!!
        Log.d("JoiPlay", extractedMsg)
        CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
            LogUtils.logMessage(appContext, extractedMsg)
        }
        return true
    }

    /**
     * Reads "game.cfg" as key=value lines into a Game. Lines without "=" and unknown keys are
     * skipped. Any exception, including a missing or unreadable entry, is logged and yields null.
     */
    suspend fun getGameAsync(file: ZipFile): Game? = withContext(Dispatchers.IO) {
        try {
            var header = file.getFileHeader("game.cfg")
            val inputStream = file.getInputStream(header)

            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var line = reader.readLine()
            var id = ""
            var title = ""
            var execFile = ""
            var icon = ""
            var version = ""
            var type = ""
            // A key that appears again overwrites its earlier value, so the last occurrence wins.
            while (line != null) {
                if (line.contains("=")) {
                    // Only the first "=" separates, so a value may hold "=" itself.
                    var property = line.split("=", limit = 2)
                    // Keys must match exactly: "title = X" gives the key "title " with its
                    // trailing space, which matches nothing and is ignored.
                    when (property[0]) {
                        "title" -> {
                            title = property[1]
                        }

                        "id" -> {
                            id = property[1]
                        }

                        "execFile" -> {
                            execFile = property[1]
                        }

                        "icon" -> {
                            icon = property[1]
                        }

                        "version" -> {
                            version = property[1]
                        }

                        "type" -> {
                            type = property[1]
                        }
                    }
                }
                line = reader.readLine()
            }
            reader.close()

            // A blank or missing id is derived from the title, which may itself be empty when no
            // title line exists.
            if (id.isBlank()) {
                id = LauncherUtils.generateId(title)
            }
            // The install path is built under external storage from the id alone; this method does
            // not create that directory.
            val path =
                Environment.getExternalStorageDirectory().absolutePath + "/JoiPlay/games/" + id

            return@withContext Game(title, id, path, execFile, icon, version, type, false)
        } catch (e: Exception) {
            val jsonExceptionMsg = "RGA : " + Log.getStackTraceString(e)
            val appContext = JoiPlay.appContext!!
            Log.d("JoiPlay", jsonExceptionMsg)
            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.logMessage(appContext, jsonExceptionMsg)
            }
            return@withContext null
        }
    }

    suspend fun isValidAsync(zF: ZipFile): Boolean = withContext(Dispatchers.IO) {
        return@withContext isValid(zF)
    }

    /**
     * Relies on zip4j's own validity check. If that check throws, the exception is logged and the
     * archive is treated as invalid.
     */
    fun isValid(zF: ZipFile): Boolean {
        return try {
            zF.isValidZipFile
        } catch (e: Exception) {
            val errorMsg = "RGA : " + Log.getStackTraceString(e)
            val appContext = JoiPlay.appContext!!
            Log.d("JoiPlay", errorMsg)
            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.logMessage(appContext, errorMsg)
            }
            false
        }
    }
}
