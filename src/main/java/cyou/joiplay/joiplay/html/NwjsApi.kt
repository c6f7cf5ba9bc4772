/*
 * Bridges a game running in a WebView to Android: its @JavascriptInterface methods give JavaScript
 * Node-style file calls, YAML and JSON conversion, save storage, HTTP requests, shader rewriting,
 * AES decryption, clipboard access and display queries. Most path arguments pass through
 * toRelativePath and then canonicalizePath before they are joined onto gameDir. Lookups then fall
 * back to a path with "/www/" removed, the raw path taken as absolute, and the per-game external
 * and internal directories. Binary data crosses the bridge as JSON objects of the form
 * {"type":"Buffer","data":[...]}, built and parsed by the companion helpers. useGameDir is fixed
 * in init and decides whether writes and saves target gameDir or externalGameDir.
 */
package cyou.joiplay.joiplay.html

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import config.HtmlConfiguration

/**
 * gameDir and game are nullable, but init and the field initializers dereference both with !!, so
 * building an instance with either one null throws.
 */
class NwjsApi(
    private val context: Context,
    val gameDir: File?,
    val game: Game?,
    val gameOptions: HtmlConfiguration?
) {

    /**
     * When true, writes, deletes, mkdirs and saves target gameDir. When false they go to
     * externalGameDir, and some lookups also try internalGameDir.
     */
    private var useGameDir = true
    /**
     * Keyed by the exact shader source text, so sources that differ by even one whitespace
     * character get separate entries. Nothing in this class removes entries.
     */
    private val transpileCache = mutableMapOf<String, String>()
    /**
     * Each pair is stored in both directions, so looking up either name of a pair returns the
     * other.
     */
    private val formatAliases = buildMap {
        put("yaml", "PLUTO")
        put("PLUTO", "yaml")
        put("json", "KEL")
        put("KEL", "json")
    }

    /**
     * Lives under the app's external files directory in a folder named by the game id.
     * Initialising it throws if JoiPlay.externalFilesDir or game is null.
     */
    private val internalGameDir =
        File("${JoiPlay.externalFilesDir!!.absolutePath}${File.separator}${game!!.id}")

    /**
     * Shared-storage folder JoiPlay/games/<game id>. It serves as the write target when useGameDir
     * is false and as a read fallback elsewhere.
     */
    private val externalGameDir =
        File(Environment.getExternalStorageDirectory().absolutePath + "/JoiPlay/games/" + game!!.id)

    init {
        val savesDir = File("${gameDir!!.absolutePath}${File.separator}save")
        // True on Android 11 (API 30, VERSION_CODES.R) and above, or when FileUtils reports that
        // gameDir already lies on external storage. The non-short-circuit `or` means FileUtils is
        // called even when the SDK test alone is enough.
        useGameDir =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) or FileUtils.isExternalStoragePath(
                gameDir.absolutePath
            )
    }

    /**
     * Identity pass-through: the caller gets back exactly the string it sent.
     */
    @JavascriptInterface
    fun applyOverrides(str: String): String {
        return str
    }

    @JavascriptInterface
    fun loadYAML(data: String): String {
        // The literal text "undefined" is rejected before any parsing is tried.
        if (data == "undefined") {
            throw Exception("undefined")
        }

        // Accepts either YAML text or a Buffer JSON whose bytes are decoded as UTF-8, and parses
        // it into generic maps, lists and scalars. For example "a: 1" becomes a one-entry map.
        val parsedData: Any = ObjectMapper(YAMLFactory()).readValue(
            if (isBufferJson(data)) bufferFromJson(data).toString(Charsets.UTF_8) else data,
            Any::class.java
        )

        // Serialised again as JSON text so the caller gets a string it can JSON.parse. "a: 1"
        // comes back as {"a":1}.
        val jsonStringData: String = ObjectMapper().writeValueAsString(parsedData)
        Log.d("loadYAML", jsonStringData)
        return jsonStringData
    }

    @JavascriptInterface
    fun loadAllYAML(data: String): String {
        if (data == "undefined") {
            throw Exception("undefined")
        }

        val mapper = ObjectMapper()
        // A streaming parser lets readValues walk every "---"-separated document instead of
        // stopping after the first one.
        val parser = YAMLFactory().createParser(
            if (isBufferJson(data)) bufferFromJson(data).toString(Charsets.UTF_8) else data
        )
        val iterator = mapper.readValues(parser, Any::class.java)
        val list = mutableListOf<Any?>()
        // Collects one element per document, so "a: 1\n---\nb: 2" yields the JSON array
        // [{"a":1},{"b":2}].
        while (iterator.hasNext()) {
            list.add(iterator.next())
        }

        return ObjectMapper().writeValueAsString(list)
    }

    @JavascriptInterface
    fun dumpYAML(obj: String): String {
        val parser = ObjectMapper(YAMLFactory())
        // Reads the JSON text into a tree and writes that tree as YAML. Jackson's YAML writer
        // starts its output with a "---" document marker by default.
        return parser.writeValueAsString(ObjectMapper().readTree(obj))
    }


    /**
     * Accepts the payload and does nothing with it.
     */
    @JavascriptInterface
    fun audio(json_str: String) {

    }

    @JavascriptInterface
    fun readFileSync(path: String, encoding: String?): String {
        // Example: with gameDir "/g/www", the path "/g/www/img/a.png" becomes "/img/a.png" and is
        // then looked up as "/g/www/img/a.png".
        val trimmedPath = canonicalizePath(toRelativePath(path))
        var file = File("${gameDir!!.absolutePath}${File.separator}${trimmedPath}")
        if (!file.exists()) {
            // Second try: every "/www/" in the absolute path is replaced by "/", so a file outside
            // the www folder is still found.
            file = File(file.absolutePath.replace("/www/", "/"))
        }
        if (!file.exists()) {
            // Third try: the caller's path is used as an absolute location after "." and ".." are
            // resolved.
            file = File(canonicalizePath(path))
        }
        if (!file.exists()) {
            // Last two tries: the per-game external directory, then the internal one. The first
            // path that exists wins; if none exists, the final candidate is opened and fails.
            file = File("${externalGameDir.absolutePath}${File.separator}${trimmedPath}")
        }
        if (!file.exists()) {
            file = File("${internalGameDir.absolutePath}${File.separator}${trimmedPath}")
        }

        // Returned as-is when the file can't be read
        var result = "\b\b\b"
        try {
            // A null or blank encoding returns the raw bytes as Buffer JSON. Any other encoding
            // name returns the text decoded as UTF-8, whatever name was given.
            result = if (encoding.isNullOrBlank()) {
                FileInputStream(file).buffered(2048).use { it.readBytes() }.let { bufferToJson(it) }
            } else {
                FileInputStream(file).reader(Charsets.UTF_8).buffered(2048).use { it.readText() }
            }
        } catch (e: Exception) {
        }
        return result
    }

    @JavascriptInterface
    fun copyFileSync(fromPath: String, toPath: String) {
        // Unlike the other lookups, this is not first-match. Each of the three source/target pairs
        // below is copied whenever its source exists, so one call can copy up to three times.
        // Targets always sit under gameDir, whatever useGameDir says.
        val parentFile = gameDir
        val strFrom = toRelativePath(fromPath)
        val strTo = toRelativePath(toPath)

        val canonicalizeFrom = canonicalizePath(strFrom)
        val canonicalizeTo = canonicalizePath(strTo)
        try {
            val file = File("${parentFile!!.absolutePath}${File.separator}${canonicalizeFrom}")
            val toFile =
                File("${parentFile.absolutePath}${File.separator}${canonicalizeTo}");
            if (!toFile.parentFile.exists()) {
                toFile.parentFile.mkdirs()
            }
            if (file.exists()) {
                if (file.isDirectory) {
                    file.copyRecursively(toFile)
                } else {
                    // copyTo overwrites an existing target. copyRecursively, with its default of
                    // no overwrite, throws when a target file exists, and that throw ends up in
                    // the catch below.
                    file.copyTo(toFile, true)
                }
            }


            // Both source and target drop "/www/", so the copy keeps the same layout outside the
            // www folder.
            val file2 = File(file.absolutePath.replace("/www/", "/"))
            val toFile2 = File(toFile.absolutePath.replace("/www/", "/"));

            if (file2.exists()) {
                if (file2.isDirectory) {
                    file2.copyRecursively(toFile2)
                } else {
                    file2.copyTo(toFile2, true)
                }
            }

            // Raw paths only canonicalised: "/sdcard/x/../y.txt" becomes "/sdcard/y.txt".
            val normalizeFile3 = File(canonicalizePath(fromPath))
            val normalizeFile4 = File(canonicalizePath(toPath))
            if (normalizeFile3.exists()) {
                if (normalizeFile3.isDirectory) {
                    normalizeFile3.copyRecursively(normalizeFile4)
                } else {
                    normalizeFile3.copyTo(normalizeFile4, true)
                }
            }

        } catch (e: IOException) {
            LogUtils.log("copyFileSync is failed = " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun writeFileSync(path: String, data: String) {
        // forward slash
        val strFrom = toRelativePath(path)
        val canonicalize = canonicalizePath(strFrom)

        try {
            // No fallbacks here: the target is chosen only by useGameDir, and any existing content
            // is replaced.
            var fileToWrite = File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
            if (!useGameDir) {
                fileToWrite =
                    File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            }
            // Missing parent folders are created so that writing into a fresh subfolder such as
            // "save/" does not fail.
            fileToWrite.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            // Any JSON object whose type is "buffer" (in any case) is written as raw bytes. All
            // other data is written as UTF-8 text, since Kotlin's bufferedWriter defaults to
            // UTF-8.
            if (isBufferJson(data)) {
                fileToWrite.writeBytes(bufferFromJson(data))
            } else {
                fileToWrite.bufferedWriter(bufferSize = 2048).use { it.write(data) }
            }
        } catch (e: IOException) {
            LogUtils.log("writeFileSync : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun appendFileSync(path: String, data: String) {
        // forward slash
        val strFrom = toRelativePath(path)
        val canonicalize = canonicalizePath(strFrom)

        try {
            var fileToWrite = File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
            if (!useGameDir) {
                fileToWrite =
                    File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            }
            fileToWrite.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }

            // Opened in append mode and always written as UTF-8 text. Buffer JSON is not decoded
            // here, so it is appended as its JSON text.
            FileOutputStream(fileToWrite, true).writer(Charsets.UTF_8).buffered(2048)
                .use { it.append(data) }
        } catch (e: IOException) {
            LogUtils.log("appendFileSync : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun unlinkSync(path: String) {
        // forward slash
        val strFrom = toRelativePath(path)
        val canonicalize = canonicalizePath(strFrom)

        try {
            var fileToDelete = File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
            if (!useGameDir) {
                fileToDelete =
                    File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            }

            // A directory is removed together with its contents. A missing path is silently
            // ignored.
            if (fileToDelete.exists()) {
                if (fileToDelete.isDirectory()) {
                    fileToDelete.deleteRecursively()
                } else {
                    fileToDelete.delete()
                }
            }

        } catch (e: IOException) {
            LogUtils.log("unlinkSync : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun mkdirSync(path: String) {
        // forward slash
        val strFrom = toRelativePath(path)
        val canonicalize = canonicalizePath(strFrom)

        try {
            val dirToCreate = if (useGameDir) {
                File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
            } else {
                File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            }
            if (!dirToCreate.exists()) {
                // mkdirs also creates every missing parent, so "a/b/c" works even when "a" doesn't
                // exist yet.
                dirToCreate.mkdirs()
            }
        } catch (e: Exception) {
            LogUtils.log("mkdirSync : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun normalizePath(path: String): String {
        // Gives JavaScript the same resolution the bridge uses: "a\\b/./c/../d" becomes "/a/b/d".
        return canonicalizePath(path)
    }


    @JavascriptInterface
    fun existsSync(path: String): Boolean {
        // forward slash
        val strFrom = toRelativePath(path)
        val canonicalize = canonicalizePath(strFrom)

        try {
            // Checked first under gameDir, then with "/www/" removed. Unlike readFileSync, the raw
            // absolute path is never checked here.
            val fileToCheck =
                File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
            if (fileToCheck.exists()) {
                return true
            }

            val fileToCheck2 =
                File(fileToCheck.absolutePath.replace("/www/", "/"))
            if (fileToCheck2.exists()) {
                return true
            }

            // The internal and external per-game folders are consulted only when useGameDir is
            // false, which matches where writes go in that mode.
            if (!useGameDir) {
                val fileToCheck3 =
                    File("${internalGameDir.absolutePath}${File.separator}${canonicalize}")
                if (fileToCheck3.exists()) {
                    return true
                }

                val fileToCheck4 =
                    File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
                if (fileToCheck4.exists()) {
                    return true
                }
            }

        } catch (e: Exception) {
            LogUtils.log("existsSync : " + Log.getStackTraceString(e))
        }

        return false
    }

    @JavascriptInterface
    fun renameFileSync(fromPath: String, toPath: String) {
        // Like copyFileSync, each of the three pairs below is renamed whenever its source exists,
        // and the targets are resolved under gameDir.
        val parentFile = gameDir
        val strFrom = toRelativePath(fromPath)
        val strTo = toRelativePath(toPath)

        val canonicalizeFrom = canonicalizePath(strFrom)
        val canonicalizeTo = canonicalizePath(strTo)
        try {
            val file = File("${parentFile!!.absolutePath}${File.separator}${canonicalizeFrom}")
            val toFile =
                File("${parentFile.absolutePath}${File.separator}${canonicalizeTo}");
            if (!toFile.parentFile.exists()) {
                toFile.parentFile.mkdirs()
            }
            if (file.exists()) {
                file.renameTo(toFile)
            }


            val file2 = File(file.absolutePath.replace("/www/", "/"))
            val toFile2 = File(toFile.absolutePath.replace("/www/", "/"));

            if (file2.exists()) {
                file2.renameTo(toFile2)
            }

            val normalizeFile3 = File(canonicalizePath(fromPath));
            val normalizeFile4 = File(canonicalizePath(toPath));

            if (normalizeFile3.exists()) {
                normalizeFile3.renameTo(normalizeFile4)
            }
        } catch (e: IOException) {
            LogUtils.log("readFileSync is failed = " + Log.getStackTraceString(e))
        }
    }


    @JavascriptInterface
    fun setStorage(key: String, data: String) {
        // The key is used directly as a file name inside the save folder, so storage entries and
        // save files share one namespace.
        saveFile(key, data)
    }

    @JavascriptInterface
    fun getStorage(key: String): String {
        return getFile(key)
    }


    @JavascriptInterface
    fun readdirSync(path: String): String {
        val strFrom = toRelativePath(path)
        var canonicalize = canonicalizePath(strFrom)
        if (canonicalize.endsWith("/")) {
            canonicalize = canonicalize.removeSuffix("/");
        }

        // When useGameDir is false, the external folder is preferred and the internal folder is
        // used only if the external one doesn't exist.
        var dir = File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
        if (!useGameDir) {
            dir = File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            if (!dir.exists()) {
                dir = File("${internalGameDir.absolutePath}${File.separator}${canonicalize}")
            }
        }
        val files = JSONArray()
        // listFiles returns null for a missing path or a non-directory, so those cases yield "[]".
        // Entry order follows File.listFiles, which Java does not guarantee.
        dir.listFiles()?.forEach { file ->
            files.put(file.absolutePath.removePrefix(dir.absolutePath + "/"));
        }
        // Pretty-printed with an indent of 4; the caller receives a JSON array string.
        return files.toString(4)
    }

    @JavascriptInterface
    fun isFile(path: String): Boolean {
        // forward slash
        val strFrom = toRelativePath(path)
        val canonicalize = canonicalizePath(strFrom)

        try {
            // Tries the same five locations in the same order as readFileSync, and the first one
            // that exists decides the answer. The result is false only when none of them exists.
            val fileToCheck = File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
            if (fileToCheck.exists()) {
                return fileToCheck.isFile
            }

            val fileToCheck2 = File(fileToCheck.absolutePath.replace("/www/", "/"))
            if (fileToCheck2.exists()) {
                return fileToCheck2.isFile
            }

            val fileToCheck3 = File(canonicalizePath(path))
            if (fileToCheck3.exists()) {
                return fileToCheck3.isFile
            }

            val fileToCheck4 =
                File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            if (fileToCheck4.exists()) {
                return fileToCheck4.isFile
            }

            val fileToCheck5 =
                File("${internalGameDir.absolutePath}${File.separator}${canonicalize}")
            if (fileToCheck5.exists()) {
                return fileToCheck5.isFile
            }
        } catch (e: IOException) {
            LogUtils.log("readFileSync is failed = " + Log.getStackTraceString(e))
        }

        return false
    }

    @JavascriptInterface
    fun getSize(path: String): Long {
        // forward slash
        val strFrom = toRelativePath(path)
        var canonicalize = canonicalizePath(strFrom)
        if (canonicalize.endsWith("/")) {
            canonicalize = canonicalize.removeSuffix("/");
        }

        // No "/www/" or absolute-path fallbacks here, unlike isFile and isDir.
        var file =
            File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
        if (!useGameDir) {
            file =
                File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            if (!file.exists()) {
                file =
                    File("${internalGameDir.absolutePath}${File.separator}${canonicalize}")
            }
        }


        // File.length gives 0 for a path that doesn't exist, so a missing file reports size 0. The
        // value for a directory is unspecified.
        return file.length();
    }

    @JavascriptInterface
    fun isDir(path: String): Boolean {
        // forward slash
        val strFrom = toRelativePath(path)
        val canonicalize = canonicalizePath(strFrom)

        try {
            // Tries the same five locations as isFile, in the same order, and answers for the
            // first that exists.
            val fileToCheck = File("${gameDir!!.absolutePath}${File.separator}${canonicalize}")
            if (fileToCheck.exists()) {
                return fileToCheck.isDirectory
            }

            val fileToCheck2 = File(fileToCheck.absolutePath.replace("/www/", "/"))
            if (fileToCheck2.exists()) {
                return fileToCheck2.isDirectory
            }

            val fileToCheck3 = File(canonicalizePath(path))
            if (fileToCheck3.exists()) {
                return fileToCheck3.isDirectory
            }

            val fileToCheck4 =
                File("${externalGameDir.absolutePath}${File.separator}${canonicalize}")
            if (fileToCheck4.exists()) {
                return fileToCheck4.isDirectory
            }

            val fileToCheck5 =
                File("${internalGameDir.absolutePath}${File.separator}${canonicalize}")
            if (fileToCheck5.exists()) {
                return fileToCheck5.isDirectory
            }
        } catch (e: IOException) {
            LogUtils.log("readFileSync is failed = " + Log.getStackTraceString(e))
        }

        return false
    }

    companion object {
        // Resolves "." and ".." segments; the result starts with "/" for every remaining segment
        fun canonicalizePath(path: String): String {
            // Splits on both "/" and "\\", so Windows-style separators are accepted and the result
            // always uses "/".
            val parts = path.split("/", "\\")
            val resolved = mutableListOf<String>()
            for (part in parts) {
                // Empty segments from doubled or trailing separators are skipped, so "a//b/"
                // becomes "/a/b".
                if (part.isBlank() || part == ".") continue
                if (part == "..") {
                    // A ".." with nothing left to remove is dropped rather than kept, so "../../x"
                    // becomes "/x" and the result can never climb above its root.
                    if (resolved.isNotEmpty()) resolved.removeAt(resolved.lastIndex)
                } else resolved.add(part)
            }
            // Each segment gets a leading "/", so ["a","b"] becomes "/a/b" and an empty list
            // becomes "". The output never ends with "/".
            return resolved.fold("") { a, b -> "$a/$b" }
        }

        fun isBufferJson(data: String): Boolean {
            try {
                val jsonObject = JSONObject(data)
                // Non-JSON text, JSON arrays and objects without a matching "type" all return
                // false, either directly or through the catch.
                return jsonObject.has("type") && jsonObject.getString("type").lowercase() == "buffer"
            } catch (e: Exception) {
                return false
            }
        }

        fun bufferFromJson(data: String): ByteArray {
            val jsonObject = JSONObject(data)
            // Throws if "data" is missing or is not an array. Callers that need to tolerate that
            // must test isBufferJson first.
            val jsonArray = jsonObject.getJSONArray("data")
            val byteList = mutableListOf<Byte>()
            for (i in 0 until jsonArray.length()) {
                // toByte keeps only the low 8 bits, so 255 is stored as 0xFF (signed -1) and 256
                // becomes 0.
                byteList.add(jsonArray.getInt(i).toByte())
            }
            return byteList.toByteArray()
        }

        fun bufferToJson(buffer: ByteArray): String {
            val jsonObject = JSONObject()
            jsonObject.put("type", "Buffer")
            val jsonArray = JSONArray()
            for (byte in buffer) {
                // toUByte reinterprets the signed byte as 0..255, so a byte of -1 is recorded as
                // 255. This mirrors bufferFromJson, and a round trip keeps every byte.
                jsonArray.put(byte.toUByte())
            }
            jsonObject.put("data", jsonArray)
            return jsonObject.toString()
        }
    }

    // Strips the game directory (with or without its "/www" end) from a path
    fun toRelativePath(pathFrom: String): String {
        // The full gameDir is tried before the one without "/www", so with gameDir "/g/www" the
        // path "/g/www/a" becomes "/a". A path like "/g/save/x" matches only the second test and
        // becomes "/save/x". replace removes every occurrence, not just a leading one.
        if (pathFrom.contains(gameDir!!.absolutePath)) {
            return pathFrom.replace(gameDir.absolutePath, "")
        } else if (pathFrom.contains(gameDir.absolutePath.removeSuffix("/www"))) {
            return pathFrom.replace(gameDir.absolutePath.removeSuffix("/www"), "")
        }

        return pathFrom
    }

    @JavascriptInterface
    fun transpileToGLSL3(shader: String, fragment: Boolean): String {
        // Sources that already declare a version are returned unchanged and are not cached.
        if (shader.startsWith("#version")) return shader
        // Cache transpiled shaders
        transpileCache[shader]?.let { return it }
        val result: String
        if (fragment) {
            // These are plain substring replacements, so any identifier that contains "attribute"
            // or "varying" is rewritten too. Whole-word "sample" becomes mSample, and texture2D or
            // texture3D becomes texture.
            val out = shader
                .replace("attribute", "in")
                .replace("varying", "in")
                .replace(regex = Regex("texture(2D|3D)"), "texture")
                .replace(regex = Regex("\\bsample\\b"), "mSample")
                .replace("gl_FragColor", "mFragColor")
            var versioned = "#version 300 es\n" + out
            // Matches a statement such as "precision mediump float;" plus its trailing whitespace.
            // The output declaration is inserted right after that match.
            val precision = Regex("precision\\s+(high|medium|low)p\\s+float;\\s*")
                .find(versioned)?.value
            // Without a float precision statement, no mFragColor declaration is added, even though
            // gl_FragColor was already renamed.
            if (precision != null) {
                versioned = versioned.replace(precision, precision + "\nout vec4 mFragColor;\n")
            }
            result = versioned
        } else {
            // Vertex stage: "varying" becomes an output here, while the fragment branch turns it
            // into an input.
            val out = shader
                .replace("attribute", "in")
                .replace("varying", "out")
                .replace(regex = Regex("texture(2D|3D)"), "texture")
                .replace(regex = Regex("\\bsample\\b"), "mSample")
            result = "#version 300 es\n$out"
        }
        transpileCache[shader] = result
        return result
    }

    @JavascriptInterface
    fun getFile(name: String): String {
        try {
            // Saves live in a "save" folder under gameDir or externalGameDir, chosen by useGameDir
            // like the other writes.
            var baseDir: File? = externalGameDir
            if (useGameDir) {
                baseDir = gameDir
            }
            val selectedDir = baseDir!!.absolutePath
            val normalizedPath = canonicalizePath(selectedDir);
            val saveDirPath = "${normalizedPath}${File.separator}save";
            val saveFilePath =
                File("${File(saveDirPath).absolutePath}${File.separator}${name}")
            // Falls back to internalGameDir/save. It returns "" when neither copy exists, and also
            // after an IOException.
            if (!saveFilePath.exists()) {
                val saveFilePath2 =
                    File("${canonicalizePath(internalGameDir.absolutePath)}${File.separator}save${File.separator}${name}")
                if (!saveFilePath2.exists()) {
                    return "";
                }
                return saveFilePath2.bufferedReader(bufferSize = 2048).use { it.readText() }
            }
            return saveFilePath.bufferedReader(bufferSize = 2048).use { it.readText() }
        } catch (e: IOException) {
            LogUtils.log("NWJSApi : Cant read save " + e.message);
        }
        return "";
    }

    @JavascriptInterface
    fun saveFile(filename: String?, data: String?) {
        // Null or blank names are ignored. Null data writes an empty file, and an existing save is
        // overwritten.
        if (filename.isNullOrBlank()) return
        try {
            var baseDir: File? = externalGameDir
            if (useGameDir) {
                baseDir = gameDir
            }
            // Saves are only ever written to the primary folder; internalGameDir is a read-only
            // fallback for getFile and isFileExists.
            val selectedDir = baseDir!!.absolutePath
            val normalizedPath = canonicalizePath(selectedDir);
            val saveDirPath = "${normalizedPath}${File.separator}save";
            val saveDir = File(saveDirPath)
            if (!saveDir.exists()) saveDir.mkdirs()

            val saveFilePath = File("${saveDir.absolutePath}${File.separator}${filename}")
            saveFilePath.bufferedWriter(bufferSize = 2048).use { writer ->
                writer.write(data.orEmpty())
            }
        } catch (e: IOException) {
            LogUtils.log("NWJSApi : Cant write save " + e.message);
        }
    }

    @JavascriptInterface
    fun isFileExists(name: String): Boolean {
        var baseDir: File? = externalGameDir
        if (useGameDir) {
            baseDir = gameDir
        }
        val saveFilePath =
            File("${File("${canonicalizePath(baseDir!!.absolutePath)}${File.separator}save").absolutePath}${File.separator}${name}")
        val saveFilePathFallback =
            File("${canonicalizePath(internalGameDir.absolutePath)}${File.separator}save${File.separator}${name}")
        // True when the save is present in either the primary save folder or the internal
        // fallback.
        return saveFilePath.exists() || saveFilePathFallback.exists()
    }

    @JavascriptInterface
    fun removeFile(name: String) {
        var baseDir: File? = externalGameDir
        if (useGameDir) {
            baseDir = gameDir
        }
        // Deletes from both the primary and the fallback folder, so a stale copy cannot resurface
        // through getFile afterwards.
        val saveFilePath =
            File("${File("${canonicalizePath(baseDir!!.absolutePath)}${File.separator}save").absolutePath}${File.separator}${name}")
        if (saveFilePath.exists()) saveFilePath.delete()
        val saveFilePathFallback =
            File("${canonicalizePath(internalGameDir.absolutePath)}${File.separator}save${File.separator}${name}")
        if (saveFilePathFallback.exists()) saveFilePathFallback.delete()
    }

    @JavascriptInterface
    fun postJSON(url: String, jsonData: String): String {
        val client = JoiPlay.httpClient
        val request = Request.Builder().url(url).post(
            jsonData.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        ).build()
        // execute runs the request synchronously on the calling bridge thread. A non-2xx status
        // returns "", while network errors propagate as IOException.
        client.newCall(request).execute().use { response ->
            return if (!response.isSuccessful) "" else response.body!!.string()
        }
    }

    @JavascriptInterface
    fun postForm(url: String, formData: String): String {
        val formBuilder = FormBody.Builder()
        // Each line is trimmed and split at its first "=", so "a=1\nb=x=y" sends a with "1" and b
        // with "x=y". FormBody URL-encodes both keys and values.
        formData.split("\n").forEach { line ->
            val trimmed = line.trim()
            val separatorIndex = trimmed.indexOf('=')
            formBuilder.add(
                trimmed.substring(0 until separatorIndex),
                trimmed.substring(separatorIndex + 1)
            )
        }
        val urlEncodedBody = formBuilder.build()
        val client = JoiPlay.httpClient
        val requestBuilder = Request.Builder().url(url).post(urlEncodedBody).build()
        client.newCall(requestBuilder).execute().use { response ->
            return if (!response.isSuccessful) "" else response.body!!.string()
        }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun get(url: String): String {
        val request = Request.Builder().url(url).build()
        val client = JoiPlay.httpClient
        // Same contract as postJSON: blocking call, and "" for any unsuccessful status.
        client.newCall(request).execute().use { response ->
            return if (!response.isSuccessful) "" else response.body!!.string()
        }
    }

    @JavascriptInterface
    fun getScriptFile(path: String): String? {
        try {
            // Bundled assets under "html/" take priority. The leading "/" is stripped because
            // AssetManager paths are relative, so "js/../lib/x.js" opens "html/lib/x.js".
            val normalizedAssetPath =
                canonicalizePath("html/${path}").removePrefix("/")
            val inputStream = context.assets.open(normalizedAssetPath);
            return inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            // Only a failed asset open leads here. Candidates are tried in order under gameDir and
            // externalGameDir, each with and without "www".
            val filePathsToCheck = listOf(
                "${gameDir?.absolutePath}/${path}",
                "${gameDir?.absolutePath}/www/${path}",
                "${externalGameDir?.absolutePath}/${path}",
                "${externalGameDir?.absolutePath}/www/${path}",
            )

            for (filePath in filePathsToCheck) {
                val file = File(canonicalizePath(filePath))
                if (file.exists()) {
                    // A directory counts as a match only through the index.js inside it; otherwise
                    // the search continues with the next candidate.
                    if (file.isDirectory) {
                        val indexFile = File("${file.absolutePath}/index.js")
                        if (indexFile.exists()) {
                            return indexFile.readText(Charsets.UTF_8)
                        }
                        continue
                    }
                    return file.readText(Charsets.UTF_8)
                }
            }

            // Null tells the caller that neither the assets nor any candidate path held the
            // script.
            return null
        }
    }

    @JavascriptInterface
    fun shouldDownscaleBitmaps(): Boolean {
        // Downscaling is on unless the options explicitly turn it off, including when no options
        // were given.
        return gameOptions?.downscaleBitmaps ?: true
    }

    @JavascriptInterface
    fun getFramerate(): Float {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Reports the display refresh rate in frames per second, for example 60.0 or 120.0.
        return windowManager.defaultDisplay.refreshRate
    }

    @JavascriptInterface
    fun finishGame() {
        (context as? Activity)?.run { runOnUiThread { finish() } }
    }

    @JavascriptInterface
    fun getClipboard(): String {
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboardManager.text.toString()
    }

    @JavascriptInterface
    fun setClipboard(text: String) {
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setText(text)
    }

    @JavascriptInterface
    fun isTranspileEnabled(): Boolean {
        val isEnabled = gameOptions?.transpileEnabled ?: false;
        // Both conditions must hold: the option is set and the game's type equals the one type
        // string tested. The default is off.
        return isEnabled == true && game?.type == "rpgmmv";
    }

    @JavascriptInterface
    fun isWebGL(): Boolean {
        // WebGL stays off unless the options enable it.
        return gameOptions?.webgl ?: false;
    }

    @JavascriptInterface
    fun stopMovie() {
    }

    @JavascriptInterface
    fun execDir(): String {
        // Throws if gameDir is null, like the constructor.
        return gameDir!!.absolutePath
    }

    @JavascriptInterface
    fun decryptFileAES(algorithm: String, path: String, key: String, iv: String): String {
        // The path is used exactly as given, with none of the game-directory resolution the other
        // file methods apply.
        val file = File(path)
        if (!file.exists()) {
            Log.d("NWJSApi.decryptFile", "File not found ${file.absolutePath}")
            return ""
        }

        // The special-cased name reads its IV from the file itself. Every other value is passed
        // straight to Cipher.getInstance as a transformation such as "AES/CBC/PKCS5Padding".
        when (algorithm) {
            "OMORI" -> {
                val fileInputStream = FileInputStream(file)
                val bytes = fileInputStream.readBytes()

                // Layout of the special case: the first 16 bytes are the IV and the rest is
                // AES-CTR ciphertext. The iv argument is ignored in this branch.
                val ivBuffer = bytes.copyOfRange(0, 16)
                val data = bytes.copyOfRange(16, bytes.size);
                val cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
                    javax.crypto.spec.IvParameterSpec(ivBuffer)
                )
                val decrypted = cipher.doFinal(data);
                return String(decrypted, Charsets.UTF_8)
            }

            else -> {
                val fileInputStream = FileInputStream(file)
                val bytes = fileInputStream.readBytes()

                // Here the IV comes from the iv argument's UTF-8 bytes, which for AES in CBC mode
                // must be 16 bytes long.
                val ivBuffer = iv.toByteArray(Charsets.UTF_8)
                val cipher = javax.crypto.Cipher.getInstance(algorithm)
                cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
                    javax.crypto.spec.IvParameterSpec(ivBuffer)
                )
                val decrypted = cipher.doFinal(bytes);
                return String(decrypted, Charsets.UTF_8)
            }
        }
    }

    @JavascriptInterface
    fun decryptAESBuffer(
        algorithm: String,
        data: String,
        key: String,
        iv: String
    ): String {
        if (data == "undefined") {
            // The text "undefined" yields an empty Buffer JSON instead of an error.
            return bufferToJson(ByteArray(0));
        }

        val buffer = bufferFromJson(data);
        when (algorithm) {
            "OMORI" -> {
                // Same layout as the file variant: a 16-byte IV prefix, then the CTR ciphertext.
                val ivBuffer = buffer.copyOfRange(0, 16)
                val dataBuffer = buffer.copyOfRange(16, buffer.size)
                val cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
                    javax.crypto.spec.IvParameterSpec(ivBuffer)
                )
                val decrypted = cipher.doFinal(dataBuffer);
                return bufferToJson(decrypted)
            }

            else -> {
                // Unlike decryptFileAES, the IV here arrives as Buffer JSON rather than as text.
                val ivBuffer = bufferFromJson(iv)
                val cipher = javax.crypto.Cipher.getInstance(algorithm)
                cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
                    javax.crypto.spec.IvParameterSpec(ivBuffer)
                )
                val decrypted = cipher.doFinal(buffer);
                return bufferToJson(decrypted)
            }
        }
    }

    @JavascriptInterface
    fun checkScriptFile(path: String): Boolean {
        // Checks the same candidates as getScriptFile, but the file system comes before the
        // assets. A directory counts as present even without an index.js.
        val filePathsToCheck = listOf(
            "${gameDir?.absolutePath}/${path}",
            "${gameDir?.absolutePath}/www/${path}",
            "${externalGameDir?.absolutePath}/${path}",
            "${externalGameDir?.absolutePath}/www/${path}",
        )

        for (filePath in filePathsToCheck) {
            val file = File(canonicalizePath(filePath))
            if (file.exists()) return true
        }

        val normalizedAssetPath =
            canonicalizePath("html/${path}").removePrefix("/")

        return try {
            // Opening and immediately closing the asset is the existence test; any failure means
            // the asset is absent.
            context.assets.open(normalizedAssetPath).close();
            true
        } catch (e: Exception) {
            false
        }
    }
}
