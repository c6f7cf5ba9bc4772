/*
 * Serves game files to a WebView-style loader: it turns request URLs into paths under a game
 * folder and answers with WebResourceResponse objects, swapping in bundled assets, rewritten
 * scripts or placeholders where configured. The constructor loads patch rules into a Patcher, and
 * JavaScript and HTML responses pass through its patchStream. The constructor also opens a
 * package.nw archive if the folder has one. cacheFiles fills a key-to-path map that both request
 * methods fall back to when the literal path is missing. interceptRequest is the short path
 * (archive, disk, cache), while resolveResource handles script skipping, plugin-list injection,
 * node polyfills, media substitution and asset fallbacks, calling itself again to retry altered
 * URLs.
 */
package cyou.joiplay.joiplay.html

import android.content.Context
import android.os.Environment
import android.util.Log
import android.webkit.WebResourceResponse
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import cyou.joiplay.joiplay.utilities.UrlDecoder
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import net.lingala.zip4j.ZipFile

/**
 * gameFolder is the root for the containment check and for URL rewriting. engineType is compared
 * with "rpgmmv" and "rpgmmz" to pick bundled assets and injected plugin entries; any other value
 * gets neither.
 */
class ResourceLoader(private val context: Context,
                     private val gameFolder : String,
                     private val engineType: String) {

    /**
     * Adds the CopyText entry to the injected plugin list for MV and MZ, and only while
     * joiMvEnabled is also true.
     */
    var copyTextEnabled: Boolean = false
    /**
     * When true, resolveResource inserts the two node_wrapper script tags before the closing head
     * tag of each HTML page found on disk.
     */
    var nodeEnabled = false
    /**
     * With engineType "rpgmmv", makes openPixi5Asset return bundled files and makes openMvAsset
     * return null.
     */
    var pixiEnabled = false
    /**
     * Turns on openMvAsset, but only for "rpgmmv" and only while pixiEnabled is false.
     */
    var mvHtmlEnabled = false
    /**
     * Target for cache counts, missing-file notes and errors; every write is skipped while this is
     * null.
     */
    var logFile: File? = null

    /**
     * Created before init runs, so init can load rules into it; init also uses its context to open
     * the bundled patches.json.
     */
    val patcher = Patcher(context, gameFolder, engineType)

    /**
     * Maps a normalized, extension-less key to an absolute path. Only cacheFiles writes it, so
     * lookups miss until that has been called, and a later walked entry overwrites an earlier one
     * with the same key.
     */
    private val cachedPaths: MutableMap<String, String> = mutableMapOf()

    /**
     * Fixed at true, so the first MV plugin entry is always injected and CopyText depends only on
     * copyTextEnabled.
     */
    val joiMvEnabled: Boolean = true
    /**
     * Adds the cheat menu entry to the injected MV and MZ plugin lists.
     */
    var cheatMenuEnabled: Boolean = true

    /**
     * A script whose text contains any one of these statements gets an empty body from
     * resolveResource instead of its content.
     */
    private val khasInitScripts = listOf("Khas.Core = {};","Khas.Graphics = {};","Khas.Lighting = {};")
    /**
     * Compared with the lowercased file name, so a request for Consoletrace.js also matches; a
     * listed script gets an empty body.
     */
    private val skippedScripts = listOf("archeia_steamworks.js","khascore.js","khasgraphics.js","khasadvancedlighting.js","khasultralighting.js","clipboard_llule.js","consoletrace.js","savesinlocaldata.js","aetherflow_preloadeverythingx.js","aetherflow_preloadeverything.js","aries003_weathercontrol.js","_devtools.js","srd_preloadercore.js")

    /**
     * Body served for any file named PluginOverrides.js, the entry appended to every rewritten
     * plugins.js. For each of four plugin names it finds in PluginManager._scripts, it replaces or
     * wraps one method inside its own try that logs the stack on failure.
     */
    private val pluginPatchScript = "!function(){let e=PluginManager._scripts;if(e.includes(\"KMS_Minimap\"))try{let e=SceneManager.changeScene;SceneManager.changeScene=function(){e.call(this);try{SceneManager._scene.children[0]._minimap.children.filter(e=>e.updateBlink).forEach(e=>e.updateBlink=function(){})}catch(e){}}}catch(e){console.log(e.stack)}if(e.includes(\"DKTools\"))try{DKTools.IO.isLocalMode=(()=>!0)}catch(e){console.log(e.stack)}if(e.includes(\"FTKR_GDM_WindowEditor\"))try{Window_Base.prototype.spacing=function(){return 12}}catch(e){console.log(e.stack)}if(e.includes(\"MPP_MessageEX\"))try{MPP.Window_MessageName.prototype.resetTextColor=function(){this.changeTextColor(this.textColor(this._colorIndex||0))}}catch(e){console.log(e.stack)}}();"

    /**
     * Set once in init when package.nw exists; while it is non-null, interceptRequest looks each
     * request up in it before the disk.
     */
    private var packageZip : ZipFile? = null

    // UMD wrapper fragments stripped from pixi-tilemap.js.
    private val umdWrapperFragments = listOf(
        "typeof exports === 'object' && typeof module !== 'undefined' ? factory(exports, require('@pixi/display'), require('@pixi/core'), require('@pixi/constants'), require('@pixi/math'), require('@pixi/graphics'), require('@pixi/sprite')) :",
        "typeof define === 'function' && define.amd ? define(['exports', '@pixi/display', '@pixi/core', '@pixi/constants', '@pixi/math', '@pixi/graphics', '@pixi/sprite'], factory) :"
    )

    init {

        // Global rules load first: the patches.json on external storage wins over the bundled
        // asset. Any failure here, such as an unreadable file or content loadPatches rejects,
        // retries with the bundled asset alone.
        try {

            val storageFile = File(
                Environment.getExternalStorageDirectory().absolutePath + File.separator + "JoiPlay/patches.json"
            )

            val inputStream = if (storageFile.exists()) {
                java.io.FileInputStream(storageFile)
            } else {
                patcher.context.assets.open("patches.json")
            }
            patcher.loadPatches(inputStream)

        } catch (e: Exception) {
            e.printStackTrace()

            // Second attempt with the bundled copy only; if it also fails, the error is printed
            // and construction continues.
            try{

                val inputStream = patcher.context.assets.open("patches.json")
                patcher.loadPatches(inputStream)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // The game folder's own patches.json is read after the global rules through a second
        // loadPatches call; how the two rule sets combine is up to Patcher.
        try {
            val gameFile = File("$gameFolder/patches.json")
            if (gameFile.exists()) {
                Log.d("Patcher","Reading local patches")
                patcher.loadPatches(gameFile.inputStream())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // package.nw is opened as a zip archive so interceptRequest can read entries from it
        // without unpacking.
        val file = File("$gameFolder/package.nw")
        if (file.exists()) {
            packageZip = ZipFile(file)
        }

    }

    // Build the lookup key used by cacheFiles: lowercases the path, strips the
    // extension suffix and a fixed set of characters.
    private fun cacheKey(file: File): String =
        file.absolutePath
            .lowercase(Locale.ROOT)
            .removeSuffix(".${file.extension}")
            .replace("$", "")
            .replace("%", "")
            .replace("&", "")
            .replace("+", "")
            .replace("^", "")
            .replace("\"", "")
            .replace("'", "")
            .replace("#", "")
            .replace("-", "")
            .replace("!", "")
            .replace("{", "")
            .replace("}", "")
            .replace("[", "")
            .replace("]", "")
            .replace("(", "")
            .replace(")", "")
            .replace("?", "")

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator
     * appended to the base keeps sibling folders out: with base /sdcard/Game,
     * /sdcard/Game/www/a.png passes but /sdcard/GameOld/a.png does not. Any error while
     * canonicalizing counts as outside.
     */
    private fun isInsideGameFolder(file: File): Boolean {
        return try {
            val base = File(gameFolder).canonicalFile
            val target = file.canonicalFile
            target == base || target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Walks the whole tree under file, including the root and every directory, and stores each
     * path under its cacheKey. A request whose casing or punctuation differs from the file on disk
     * can then still be resolved. Example: /sdcard/Game/www/img/Face-1.png is stored under
     * /sdcard/game/www/img/face1. An error stops the walk and is logged; entries added before it
     * stay.
     */
    fun cacheFiles(file : File) {

        try {

            var counter = 0

            file.walk().forEach {
                // Counts directories as well as files, so the logged number is the count of walked
                // entries.
                counter++
                val searchKey = cacheKey(it)
                cachedPaths[searchKey] = it.absolutePath
            }

            logFile?.let { LogUtils.writeLog(it, "$counter paths are cached.") }

        } catch (exception : Exception) {
            logFile?.let { LogUtils.writeLog(it, "cacheFiles : ${Log.getStackTraceString(exception)}") }
        }

    }

    /**
     * Returns a bundled PIXI 5 replacement only for "rpgmmv" games with pixiEnabled. Matching is
     * by path suffix, so an index.html in any subfolder maps to the bundled page too. Unlisted
     * paths give null, and callers then fall back to the next source.
     */
    private fun openPixi5Asset(path: String): InputStream? = when {
        !pixiEnabled || engineType != "rpgmmv" -> null
        path.endsWith("index.html") -> context.assets.open("pixi5/index.html")
        path.endsWith("js/main.js") -> context.assets.open("pixi5/js/main.js")
        path.endsWith("js/rpg_core.js") -> context.assets.open("pixi5/js/rpg_core.js")
        path.endsWith("js/rpg_managers.js") -> context.assets.open("pixi5/js/rpg_managers.js")
        path.endsWith("js/rpg_objects.js") -> context.assets.open("pixi5/js/rpg_objects.js")
        path.endsWith("js/rpg_scenes.js") -> context.assets.open("pixi5/js/rpg_scenes.js")
        path.endsWith("js/rpg_sprites.js") -> context.assets.open("pixi5/js/rpg_sprites.js")
        path.endsWith("js/rpg_windows.js") -> context.assets.open("pixi5/js/rpg_windows.js")
        path.endsWith("js/libs/iphone-inline-video.browser.js") -> context.assets.open("pixi5/js/libs/iphone-inline-video.browser.js")
        path.endsWith("js/libs/lz-string.js") -> context.assets.open("pixi5/js/libs/lz-string.js")
        path.endsWith("js/libs/pixi.js") -> context.assets.open("pixi5/js/libs/pixi.js")
        path.endsWith("js/libs/pixi-fps.js") -> context.assets.open("pixi5/js/libs/pixi-fps.js")
        path.endsWith("js/libs/pixi-picture.js") -> context.assets.open("pixi5/js/libs/pixi-picture.js")
        path.endsWith("js/libs/pixi-tilemap.js") -> context.assets.open("pixi5/js/libs/pixi-tilemap.js")
        else -> null
    }

    /**
     * Same suffix mapping into the html/mv asset set, but off while pixiEnabled is true. At most
     * one of these two helpers returns a stream, so callers can chain them with ?:. This list has
     * fpsmeter.js where the PIXI 5 list has pixi-fps.js.
     */
    private fun openMvAsset(path: String): InputStream? = when {
        !mvHtmlEnabled || engineType != "rpgmmv" || pixiEnabled -> null
        path.endsWith("index.html") -> context.assets.open("html/mv/index.html")
        path.endsWith("js/main.js") -> context.assets.open("html/mv/js/main.js")
        path.endsWith("js/rpg_core.js") -> context.assets.open("html/mv/js/rpg_core.js")
        path.endsWith("js/rpg_managers.js") -> context.assets.open("html/mv/js/rpg_managers.js")
        path.endsWith("js/rpg_objects.js") -> context.assets.open("html/mv/js/rpg_objects.js")
        path.endsWith("js/rpg_scenes.js") -> context.assets.open("html/mv/js/rpg_scenes.js")
        path.endsWith("js/rpg_sprites.js") -> context.assets.open("html/mv/js/rpg_sprites.js")
        path.endsWith("js/rpg_windows.js") -> context.assets.open("html/mv/js/rpg_windows.js")
        path.endsWith("js/libs/iphone-inline-video.browser.js") -> context.assets.open("html/mv/js/libs/iphone-inline-video.browser.js")
        path.endsWith("js/libs/lz-string.js") -> context.assets.open("html/mv/js/libs/lz-string.js")
        path.endsWith("js/libs/pixi.js") -> context.assets.open("html/mv/js/libs/pixi.js")
        path.endsWith("js/libs/fpsmeter.js") -> context.assets.open("html/mv/js/libs/fpsmeter.js")
        path.endsWith("js/libs/pixi-picture.js") -> context.assets.open("html/mv/js/libs/pixi-picture.js")
        path.endsWith("js/libs/pixi-tilemap.js") -> context.assets.open("html/mv/js/libs/pixi-tilemap.js")
        else -> null
    }

    /**
     * Lighter lookup than resolveResource: archive entry, then a file inside the game folder, then
     * the cache, else null. Only .js responses are patched, and no bundled assets or placeholders
     * are used. Each response holds an open stream for the receiver to read.
     */
    fun interceptRequest(url: String): WebResourceResponse? {

        // Called with 8 MiB (8 * 1024 * 1024 = 8,388,608 bytes) before any file is opened.
        FileUtils.awaitFreeMemory(8L * 1024 * 1024)

        var tmpUrl = url
        tmpUrl = UrlDecoder.decode(tmpUrl)

        if (tmpUrl.startsWith("http") && tmpUrl.contains(gameFolder)) {
            tmpUrl = gameFolder + tmpUrl.split(gameFolder).last()
        }

        val gameParent = File(gameFolder).parent

        if (tmpUrl.startsWith("http") && tmpUrl.contains(gameParent ?: "")) {
            tmpUrl = gameFolder + tmpUrl.split(gameParent ?: "").last()
        }

        // Decoded a second time, so a name encoded twice, such as %2520, ends as a plain space.
        tmpUrl = UrlDecoder.decode(tmpUrl)

        tmpUrl = tmpUrl.replace("file://", "").replace("http://127.0.0.1:4263", gameFolder).replace("\\","/").replace("//","/")

        val initialFile = File(tmpUrl)

        // tmpUrl becomes the path relative to the server root, such as www/js/main.js; this is the
        // form used as the archive entry name.
        tmpUrl = UrlDecoder.decode(url).replace("http://127.0.0.1:4263/", "")

        // The key comes from FileUtils.toSearchKey, not cacheKey, so a cached entry is found only
        // when both produce the same form.
        val searchKey = with(FileUtils) { initialFile.toSearchKey() }

        if (packageZip != null) {
            val inputStream =  try {
                // A missing entry yields no header and so null, which falls through to the disk;
                // read errors are logged and also fall through.
                val zipEntry = packageZip!!.getFileHeader(tmpUrl)
                zipEntry?.let { packageZip!!.getInputStream(it) }
            } catch (e: Exception) {
                Log.d("readFromPackage", "Could not read ${tmpUrl}")
                e.printStackTrace()
                null
            }

            if (inputStream != null) {
                val mimetype = FileUtils.getMimeType(initialFile)
                val extension = initialFile.extension.lowercase()
                // Only scripts go through the Patcher; other entries stream straight out of the
                // archive.
                val stream = if (extension == "js") {
                    patcher.patchStream(inputStream)
                } else {
                    inputStream
                }
                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    stream
                )
            }
        }

        // A path that resolves outside the game folder skips the disk read and is served only if
        // its key is in the cache.
        if (isInsideGameFolder(initialFile) && initialFile.exists()) {
            val mimetype = FileUtils.getMimeType(initialFile)
            val extension = initialFile.extension.lowercase()
            val stream = if (extension == "js") {
                patcher.patchStream(FileInputStream(initialFile))
            } else {
                FileInputStream(initialFile)
            }
            return WebResourceResponse(
                mimetype,
                "UTF-8",
                stream
            )
        } else {
            // A cache hit reads the mapped file but takes the MIME type from the requested name.
            if (cachedPaths.containsKey(searchKey)) {
                val mimetype = FileUtils.getMimeType(initialFile)
                val extension = initialFile.extension.lowercase()
                val stream = if (extension == "js") {
                    patcher.patchStream(FileInputStream(File(cachedPaths[searchKey]!!)))
                } else {
                    FileInputStream(File(cachedPaths[searchKey]!!))
                }
                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    stream
                )
            } else {
                // A null result leaves the request to the caller.
                Log.d("Construct", "File not found: $tmpUrl")
                return null
            }
        }

    }

    /**
     * Full resolver: it normalizes the URL as interceptRequest does and rejects paths outside the
     * game folder. It then tries, in order, script skipping, query stripping, node polyfills,
     * special file names, plugin-list rewriting, handling of existing files by type, the cache,
     * media-extension retries, and finally bundled placeholders or assets. Several branches call
     * this method again with an altered URL.
     */
    fun resolveResource(url: String): WebResourceResponse? {

        FileUtils.awaitFreeMemory(8L * 1024 * 1024)

        var tmpUrl = url
        tmpUrl = UrlDecoder.decode(tmpUrl)

        if (tmpUrl.startsWith("http") && tmpUrl.contains(gameFolder)) {
            tmpUrl = gameFolder + tmpUrl.split(gameFolder).last()
        }

        val gameParent = File(gameFolder).parent

        if (tmpUrl.startsWith("http") && tmpUrl.contains(gameParent ?: "")) {
            tmpUrl = gameFolder + tmpUrl.split(gameParent ?: "").last()
        }

        // requestUrl keeps the host-rewritten, once-decoded form. The query, node, media-retry and
        // double-slash checks below read it rather than the file path.
        val requestUrl = tmpUrl

        tmpUrl = UrlDecoder.decode(tmpUrl)

        tmpUrl = tmpUrl.replace("file://", "").replace("http://127.0.0.1:4263", gameFolder).replace("\\","/").replace("//","/")

        val initialFile = File(tmpUrl)

        // Unlike interceptRequest, which still consults the cache, this method stops here for
        // anything outside the game folder.
        if (!isInsideGameFolder(initialFile)) {
            logFile?.let { LogUtils.writeLog(it, "File not found : ${initialFile.absolutePath}") }
            return null
        }

        tmpUrl = UrlDecoder.decode(url).replace("http://127.0.0.1:4263/", "")

        if (tmpUrl.startsWith("www/")) {
            tmpUrl = tmpUrl.removePrefix("www/")
        }

        if (!tmpUrl.startsWith("html")) {
            tmpUrl = "html/$tmpUrl"
        }

        val searchKey = with(FileUtils) { initialFile.toSearchKey() }

        // Skips a script by content or by name. The whole file is read for the check; a missing or
        // unreadable file throws and goes on to the normal handling.
        if (initialFile.extension == "js") {
            try {
                val text = initialFile.readText(Charsets.UTF_8)
                if (khasInitScripts.any { text.contains(it) }
                    || skippedScripts.contains(initialFile.name.lowercase(Locale.getDefault()))) {
                    return WebResourceResponse(FileUtils.getMimeType(initialFile), "UTF-8", ByteArrayInputStream("".toByteArray()))
                }
            } catch (e: Exception) {
                // unreadable scripts fall through to the normal handling
            }
        }

        // For any query string, the method calls itself with the part before ? and returns that
        // result, so no later branch sees the query.
        if (requestUrl.contains("?")) {

            val cleanUrl = requestUrl.split("?")[0]

            val resource = resolveResource(cleanUrl)
            // available() serves as the size check, and a missing response counts as 0.
            val dataSize = resource?.data?.available() ?: 0

            // Example: for logo.png?ver=2, a resolved stream reporting 512 available bytes, or no
            // response at all, gives the bundled null.png. At 1024 bytes or more, the resolved
            // response is returned unchanged.
            val isNullDataSize = (dataSize < 1024)

            if (cleanUrl.endsWith(".png") && isNullDataSize) {

                val mimetype = FileUtils.getMimeType(initialFile)

                // Opened through the app-wide context holder rather than the constructor's
                // context.
                val stream = JoiPlay.appContext!!.assets.open("rpgm/null.png")

                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    stream
                )

            }

            return resource

        } else {

            // Matches "node" anywhere in the request, including the node_wrapper scripts that HTML
            // pages get when nodeEnabled is set. The asset path starts at the first "node" in the
            // absolute path: /sdcard/Game/www/node_wrapper/node.js becomes
            // html/node_wrapper/node.js. This branch always returns.
            if (requestUrl.contains("node")) { //optional node polyfill

                val filePath = initialFile.absolutePath
                val nodePath = filePath.substring(filePath.indexOf("node"))
                val mainNodeFile = "html/$nodePath".replace("//", "/")

                try {
                    val mimetype = FileUtils.getMimeType(initialFile)

                    // If no bundled asset has that path, opening throws and the code tries the
                    // disk file, then the cache, then returns a 404.
                    val stream = context.assets.open(mainNodeFile)

                    return WebResourceResponse(
                        mimetype,
                        "UTF-8",
                        stream
                    )
                } catch (e: Exception) {

                    val searchKey = with(FileUtils) { initialFile.toSearchKey() }

                    if (initialFile.exists()) {

                        val mimetype = FileUtils.getMimeType(initialFile)

                        val stream = FileInputStream(initialFile)

                        return WebResourceResponse(
                            mimetype,
                            "UTF-8",
                            stream
                        )

                    } else {
                        if (cachedPaths.containsKey(searchKey)) {
                            val mimetype = FileUtils.getMimeType(initialFile)

                            val stream = FileInputStream(File(cachedPaths[searchKey]!!))

                            return WebResourceResponse(
                                mimetype,
                                "UTF-8",
                                stream
                            )
                        }
                    }

                    // Status, reason and headers go through the six-argument constructor, and the
                    // body is empty, so the request ends here.
                    val responseHeaders = mutableMapOf("Content-Length" to "0")
                    val data = "".toByteArray()

                    val dataStream = ByteArrayInputStream(data)

                    return WebResourceResponse(
                        "text/html", "UTF-8", 404, "Resource not found.",
                        responseHeaders, dataStream
                    )
                }

            } else if (initialFile.name == "PluginOverrides.js") {

                // No disk file is read; the inline pluginPatchScript is served and still passes
                // through the Patcher like other scripts.
                val mimetype = FileUtils.getMimeType(initialFile)

                val stream = ByteArrayInputStream(pluginPatchScript.toByteArray(Charsets.UTF_8))

                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    patcher.patchStream(stream)
                )
            } else if (initialFile.name == "tyrano_player.js") {

                val mimetype = FileUtils.getMimeType(initialFile)

                // Always the bundled tyrano_player.js, whatever file the game has.
                val player = context.assets.open("tyrano_player.js")

                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    patcher.patchStream(player)
                )
            } else if (initialFile.name == "pixi-fps.js") {

                val mimetype = FileUtils.getMimeType(initialFile)

                // Uses the bundled PIXI 5 version when openPixi5Asset matches js/libs/pixi-fps.js,
                // otherwise an empty script, so the game's own copy is never served.
                val fallbackScript = openPixi5Asset(initialFile.absolutePath)
                    ?: ByteArrayInputStream("".toByteArray(Charsets.UTF_8))

                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    patcher.patchStream(fallbackScript)
                )

            } else if (initialFile.exists() && initialFile.absolutePath.endsWith("pixi-tilemap.js")) {

                // Source order is the PIXI 5 asset, then the MV asset, then the game's file.
                // Whichever wins has both UMD fragments removed, leaving only the branch that
                // follows them in the module header.
                val originalScript = openPixi5Asset(initialFile.absolutePath)
                    ?: openMvAsset(initialFile.absolutePath)
                    ?: initialFile.inputStream()

                // The whole script is read into memory, and use closes the source stream
                // afterwards.
                var scriptAsString = InputStreamReader(originalScript).use { it.readText() }
                umdWrapperFragments.forEach { fragment ->
                    scriptAsString = scriptAsString.replace(fragment, "")
                }

                val mimetype = FileUtils.getMimeType(initialFile)

                val stream = ByteArrayInputStream(scriptAsString.toByteArray(Charsets.UTF_8))

                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    patcher.patchStream(stream)
                )

            } else if (initialFile.exists() && initialFile.absolutePath.contains("plugins.js")) {

                // Rewrites any path containing plugins.js so injected entries come first and
                // PluginOverrides comes last. For MV with the cheat menu on, a list holding {A}
                // becomes, in order: the first injected entry, the cheat menu entry, {A}, then
                // PluginOverrides.
                try {
                    val reader = BufferedReader(
                        InputStreamReader(
                            initialFile.inputStream(),
                            Charsets.UTF_8
                        )
                    )

                    val isMv = engineType == "rpgmmv"

                    // Each injected entry ends with a comma and newline so it joins whatever
                    // followed the original opening bracket. Engines other than MV and MZ get only
                    // "[\n", so only the PluginOverrides tail changes.
                    val defaultPlugins = if (isMv) {
                        var plugins = "[\n"
                        if (joiMvEnabled) {
                            plugins =
                                "[\n{\"name\":\"JoiMV\",\"status\":true,\"description\":\"Replace StorageManager functions with JoiPlayer functions\",\"parameters\":{}},\n"
                        }
                        if (cheatMenuEnabled) {
                            plugins += "{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},\n"
                        }
                        if (copyTextEnabled && joiMvEnabled) {
                            plugins += "{\"name\":\"CopyText\",\"status\":true,\"description\":\"Copy texts from windows.\",\"parameters\":{}}, \n"
                        }
                        plugins
                    } else if (engineType == "rpgmmz") {
                        // For MZ the first entry is always added and the cheat menu entry only
                        // when enabled.
                        var plugins = if (cheatMenuEnabled) {
                            "[\n{\"name\":\"JoiMZ\",\"status\":true,\"description\":\"Modifications for MZ\",\"parameters\":{}},\n{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},\n"
                        } else {
                            "[\n{\"name\":\"JoiMZ\",\"status\":true,\"description\":\"Modifications for MZ\",\"parameters\":{}},\n"
                        }
                        if (copyTextEnabled && joiMvEnabled) {
                            plugins += "{\"name\":\"CopyText\",\"status\":true,\"description\":\"Copy texts from windows.\",\"parameters\":{}}, \n"
                        }
                        plugins
                    } else {
                        "[\n"
                    }

                    var text = reader.readText()

                    reader.close()

                    // Only the first [ is replaced, so the text before it, such as the variable
                    // assignment, is kept.
                    val startIndex = text.indexOf("[")
                    if (startIndex >= 0) {
                        text = text.replaceRange(startIndex, startIndex + 1, defaultPlugins)
                    }

                    // Whatever follows the last } is replaced by the PluginOverrides entry and a
                    // fresh "];"; without any } the tail is left as it was.
                    val endIndex = text.lastIndexOf("}")

                    if (endIndex != -1) {
                        text = text.replaceRange(
                            endIndex + 1,
                            text.length,
                            ",\n{\"name\":\"PluginOverrides\",\"status\":true,\"description\":\"Overrides for fixing common plugin bugs.\",\"parameters\":{}}\n];"
                        )
                    }

                    val mimetype = FileUtils.getMimeType(initialFile)

                    val stream = ByteArrayInputStream(text.toByteArray())

                    return WebResourceResponse(
                        mimetype,
                        "UTF-8",
                        patcher.patchStream(stream)
                    )
                } catch (e: Exception) {

                    // Any failure while reading or rewriting serves the file unchanged, still
                    // patched.
                    val mimetype = FileUtils.getMimeType(initialFile)

                    return WebResourceResponse(
                        mimetype,
                        "UTF-8",
                        patcher.patchStream(FileInputStream(initialFile))
                    )
                }

            } else if (initialFile.exists() && initialFile.extension == "js") {

                // Generic script: a bundled replacement if either helper matches this path, else
                // the game's own file, and the result goes through the Patcher.
                val mimetype = FileUtils.getMimeType(initialFile)

                val originalScript = openPixi5Asset(initialFile.absolutePath)
                    ?: openMvAsset(initialFile.absolutePath)
                    ?: initialFile.inputStream()

                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    patcher.patchStream(originalScript)
                )

            } else if (initialFile.exists() && initialFile.absolutePath.endsWith("html")) {

                // HTML: the bundled page if enabled, else the game's page read through
                // patchStream; the text is then read whole so it can be edited.
                val originalScript = openPixi5Asset(initialFile.absolutePath)
                    ?: openMvAsset(initialFile.absolutePath)
                    ?: patcher.patchStream(initialFile.inputStream())

                val scriptAsString = InputStreamReader(originalScript).use { it.readText() }

                // String.replace swaps every </head>, so a page without one gets no tags. The
                // relative src values come back through this method and hit the node branch.
                return if (nodeEnabled) {

                    val mimetype = FileUtils.getMimeType(initialFile)

                    val stream = ByteArrayInputStream(
                        scriptAsString.replace(
                            "</head>",
                            "\n<script src=\"./node_wrapper/node.js\"></script>\n<script src=\"./node_wrapper/globals.js\"></script>\n</head>"
                        ).toByteArray(Charsets.UTF_8)
                    )

                    WebResourceResponse(
                        mimetype,
                        "UTF-8",
                        patcher.patchStream(stream)
                    )

                } else {

                    val mimetype = FileUtils.getMimeType(initialFile)

                    val stream = ByteArrayInputStream(scriptAsString.toByteArray(Charsets.UTF_8))

                    WebResourceResponse(
                        mimetype,
                        "UTF-8",
                        patcher.patchStream(stream)
                    )

                }

            } else if (initialFile.exists()) {
                // Directories get an empty body rather than an error.
                if (initialFile.isDirectory) {

                    val mimetype = FileUtils.getMimeType(initialFile)

                    val stream = ByteArrayInputStream("".toByteArray())

                    return WebResourceResponse(
                        mimetype,
                        "UTF-8",
                        stream
                    )

                }

                // Lowercased with the default locale, so System/Loading.png also matches and is
                // swapped for the bundled loading image.
                val fileName = initialFile.absolutePath.lowercase(Locale.getDefault())

                if (fileName.contains("system/loading.png")) {

                    val mimetype = FileUtils.getMimeType(initialFile)

                    val stream = JoiPlay.appContext!!.assets.open("rpgm/Loading.png")

                    return WebResourceResponse(
                        mimetype,
                        "UTF-8",
                        stream
                    )

                }

                // Any other existing file, such as an image or data file, is served as is, without
                // patching.
                val mimetype = FileUtils.getMimeType(initialFile)

                val stream = FileInputStream(initialFile)

                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    stream
                )

            }
        }

        // Every branch above that finds an existing file returns, so this cache lookup only runs
        // for paths that are not on disk. Patching here is decided by the extension of the cached
        // file (the key has its extension stripped).
        if (cachedPaths.containsKey(searchKey)) {

            val mimetype = FileUtils.getMimeType(initialFile)

            val stream = if (File(cachedPaths[searchKey]!!).extension.lowercase() in listOf("js", "html")) {
                patcher.patchStream(FileInputStream(File(cachedPaths[searchKey]!!)))
            } else {
                FileInputStream(File(cachedPaths[searchKey]!!))
            }

            return WebResourceResponse(
                mimetype,
                "UTF-8",
                stream
            )
        }

        // A missing .mp4 is retried as .webm; every ".mp4" in the request text is replaced, so
        // a.mp4 becomes a.webm. The retry's extension is webm, so it does not come back to this
        // branch.
        if (initialFile.extension == "mp4") {
            return resolveResource(requestUrl.replace(".mp4",".webm"))
        }

        // A doubled suffix is retried with one removed: v.webm.webm becomes v.webm.
        if (initialFile.absolutePath.endsWith(".webm.webm")) {
            return resolveResource(requestUrl.removeSuffix(".webm"))
        }

        // Reached only for files not on disk. For most paths opening the stream throws and the
        // catch picks the answer, while js and html can still come from the bundled sets.
        return try {
            if (initialFile.extension == "js" || initialFile.extension == "html") {
                // Bundled PIXI5 / MV assets take precedence over the game's own scripts.
                val originalScript = openPixi5Asset(initialFile.absolutePath)
                    ?: openMvAsset(initialFile.absolutePath)
                    ?: initialFile.inputStream()
                WebResourceResponse(
                    FileUtils.getMimeType(initialFile),
                    "UTF-8",
                    patcher.patchStream(originalScript)
                )
            } else {
                WebResourceResponse(
                    FileUtils.getMimeType(initialFile),
                    "UTF-8",
                    initialFile.inputStream()
                )
            }

        } catch (e: Exception) {
            // If the raw request had a double slash, the path is retried with double slashes
            // collapsed.
            if (requestUrl.contains("//")){
                val wellFormatFile = File(initialFile.absolutePath.replace("//","/"))
                if (wellFormatFile.exists()) {
                    return WebResourceResponse(
                        FileUtils.getMimeType(initialFile),
                        "UTF-8",
                        FileInputStream(File(initialFile.absolutePath.replace("//","/")))
                    )
                }
            }

            // A missing image, including encrypted rpgmvp, is logged and answered with the bundled
            // null.png; audio gets null.ogg below.
            if (initialFile.extension == "png" || initialFile.extension == "jpg" ||
                initialFile.extension == "bmp" || initialFile.extension == "jpeg" ||
                initialFile.extension == "gif" || initialFile.extension == "webp" ||
                initialFile.extension == "rpgmvp") {
                logFile?.let { LogUtils.writeLog(it, "Missing file : ${initialFile.absolutePath}") }
                WebResourceResponse(
                    FileUtils.getMimeType(initialFile),
                    "UTF-8",
                    JoiPlay.appContext!!.assets.open("rpgm/null.png")
                )
            } else if (initialFile.extension == "ogg" || initialFile.extension == "m4a" ||
                initialFile.extension == "mp3" || initialFile.extension == "wav" ||
                initialFile.extension == "opus" || initialFile.extension == "rpgmvo"){
                logFile?.let { LogUtils.writeLog(it, "Missing file : ${initialFile.absolutePath}") }
                WebResourceResponse(
                    FileUtils.getMimeType(initialFile),
                    "UTF-8",
                    JoiPlay.appContext!!.assets.open("rpgm/null.ogg")
                )

            } else {
                // Last resort: the bundled asset at tmpUrl, the html/ path built earlier. A path
                // containing .js is patched; if the asset is missing too, the failure is logged
                // and null is returned.
                try {

                    val file = context.assets.open(tmpUrl)

                    WebResourceResponse(
                        FileUtils.getMimeType(initialFile),
                        "UTF-8",
                        if (tmpUrl.contains(".js")) {
                            patcher.patchStream(file)
                        } else {
                            file
                        }
                    )
                } catch (e: Exception) {
                    logFile?.let { LogUtils.writeLog(it, "File not found : ${initialFile.absolutePath}") }
                    null
                }
            }
        }
    }
}
