/*
 * Runs an HTML game inside a full-screen WebView, with a JoiPad overlay taking input first and a
 * ResourceLoader answering the page's file requests. onCreate reads the game and settings JSON
 * from the intent extras and applies the per-game configuration.json over them. It then builds
 * JoiPad, chooses the game root folder by engine type, configures the WebView and installs clients
 * that inject scripts and route file and loopback requests. The bundled caching.html loads first,
 * while an IO coroutine caches paths under the game folder. Only after that job ends, whether it
 * succeeds or fails, is the game URL loaded on the UI thread.
 */
package cyou.joiplay.joiplay.html

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import cyou.joiplay.joiplay.utilities.getBoolean
import config.HtmlConfiguration
import config.ConfigLoader
import config.JoiPadConfiguration
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joipad.JoiPad
import cyou.joiplay.joipad.ScreenTimeout
import cyou.joiplay.joiplay.httpd.Server
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Nearly every field is assigned in onCreate, and the input overrides and lifecycle methods read
 * the lateinit ones such as joiPad and webview, so those callbacks rely on onCreate having run
 * first.
 */
class HTMLActivity : Activity() {
    private lateinit var webLayout: FrameLayout
    private lateinit var joiPad: JoiPad
    /**
     * Stays null when the configured timeout is zero or negative, so every use goes through a safe
     * call.
     */
    private var screenTimer: ScreenTimeout? = null
    private var server: Server? = null
    private var debug = false
    private lateinit var fileResponseFactory: ResourceLoader
    private lateinit var game: Game
    lateinit var webview: WebView
    private var usePixi6 = false
    private lateinit var logFile: File
    /**
     * Starts true and is recomputed in onCreate; onPageStarted injects scripts only while it is
     * true.
     */
    private var useLocalSaves = true
    /**
     * Replaced by game.type in onCreate; the prefix checks in onPause, onResume and onPageStarted
     * read it.
     */
    var engineType = "rpgmmv"
    /**
     * Parent of coroutineScope; cancelling it in onDestroy stops the debug log coroutine, but not
     * the coroutines launched in their own Default or IO scopes.
     */
    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Both configuration objects are filled by ConfigLoader from the intent's settings JSON before
     * any of their values are read.
     */
    private val htmlConfiguration = HtmlConfiguration()
    private val settings = JoiPadConfiguration()


    /**
     * JoiPad sees every non-null key event first, and one it consumes never reaches the normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return super.dispatchKeyEvent(event)

        if (joiPad.handleKeyEvent(event)) return true

        return super.dispatchKeyEvent(event)
    }


    @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature request and the flags below are set before setContentView, which is
        // the order requestWindowFeature needs.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Make the game fullscreen without status bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.setFormat(PixelFormat.TRANSLUCENT)
        // Below API 30 the legacy systemUiVisibility flags hide the bars; from API 30 the insets
        // controller does it, and it is assumed to be non-null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            window.setDecorFitsSystemWindows(false)
            val controller = window.decorView.windowInsetsController
            controller!!.hide(WindowInsets.Type.systemBars())
            window.decorView.windowInsetsController!!
                .setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
        }

        // The launcher setup and the theme are applied before super.onCreate.
        LauncherUtils.setupActivity(this)
        ThemeManager.applyTheme(this, JoiPlay.getSettings().themeConfig)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nwjs)
        WebView.setWebContentsDebuggingEnabled(false)
        webLayout = findViewById(R.id.nwjsLay)
        webview = findViewById(R.id.nwjsWeb)
        val inputConnection = BaseInputConnection(webview, true)
        try {
            // The game must be decoded before loadConfiguration, which builds its path from
            // game.folder and game.id. Any exception is only logged and startup continues.
            game = Json.decodeFromString(intent.getStringExtra("game")!!)

            val settingsJson = intent.getStringExtra("settings")

            ConfigLoader.loadLaunchSettings(settings, settingsJson)
            ConfigLoader.loadHtmlSettings(htmlConfiguration, settingsJson)
            loadConfiguration()
        } catch (e: Exception) {
            Log.d("HTMLActivity", Log.getStackTraceString(e))
        }
        // Example: a screenTimeout of 0 creates no timer, so touch tracking is off.
        val timeout = htmlConfiguration.screenTimeout.toInt()
        if (timeout > 0) {
            screenTimer = ScreenTimeout(
                this, timeout
            )
        }
        // The handlers keep a reference to this activity, attach() places the pad over webLayout,
        // and touchTracker may be null.
        joiPad = JoiPad().apply {
            activity = this@HTMLActivity
            launchSettings = settings
            menuEnabled = htmlConfiguration.cheats
            setupGame(game)
            pressHandler = HtmlPadPressHandler(this@HTMLActivity)
            releaseHandler = HtmlPadReleaseHandler(this@HTMLActivity)
            eventHandler = HtmlPadEventHandler(this@HTMLActivity)
            attach(this@HTMLActivity, webLayout)
            touchTracker = this@HTMLActivity.screenTimer
        }


        engineType = game.type

        // When execFile is null, the file falls back to index.html in the game folder.
        val execFile = game.execFile ?: (game.folder + "/index.html")

        debug = htmlConfiguration.debug
        val webgl: Boolean = htmlConfiguration.webgl
        useLocalSaves = htmlConfiguration.uselocalsaves
        val enableCopyText = htmlConfiguration.copyText
        val enableCheats = htmlConfiguration.cheats
        usePixi6 = htmlConfiguration.usePIXI6
        val updateCore: Boolean = htmlConfiguration.updateCoreScript
        val allowExternalModules = htmlConfiguration.externalModules
        Log.d("allowExternalModules", allowExternalModules.toString())

        // The log goes to log.txt in the game folder when that folder is writable or on API 30 and
        // above. Otherwise it goes to logs.txt under JoiPlay/games/<id> in external storage.
        logFile = if (FileUtils.isWritable(game.folder) || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            File(game.folder + "/log.txt")
        } else {
            File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "JoiPlay" + File.separator + "games" + File.separator + game.id + File.separator + "logs.txt")
        }

        // In debug mode the old log is deleted and device details are written first, on the Main
        // dispatcher under job. A failure only logs a message.
        if (debug) {
            coroutineScope.launch {
                if (logFile.exists()) {
                    logFile.delete()
                }

                LogUtils.append(logFile, "Brand = " + android.os.Build.BRAND)
                LogUtils.append(logFile, "Model = " + android.os.Build.MODEL)
                LogUtils.append(logFile, "SDK Version = " + android.os.Build.VERSION.SDK_INT)
            }.invokeOnCompletion {
                if (it != null) {
                    LogUtils.log("Could not write device and game information.")
                }
            }
        }

        // Anything blank or not ending in "html" becomes "index.html". For example, "start.htm"
        // becomes "index.html".
        val executableFile = execFile.takeIf { !it.isBlank() && it.endsWith("html") } ?: "index.html"

        // When the configuration enables local saves, the per-game saved settings can still turn
        // it off. A game missing from the map gives true, a null load falls back to the global
        // settings, and a missing key defaults to true.
        if (useLocalSaves) {
            useLocalSaves = JoiPlay.getGameMap().map[game.id]?.let {
                (SettingsFactory.load(it) ?: JoiPlay.getSettings()).html.getBoolean("uselocalsaves", true)
            } ?: true
        } else {
            useLocalSaves = false
        }

        // The desktop-mode check comes last, so its user agent replaces the one set for construct
        // games.
        if (engineType.contentEquals("rpgmmz")) {
            webview.settings.userAgentString = defaultUserAgent
        }

        if (engineType.contentEquals("construct")) {
            webview.settings.userAgentString = nwjsUserAgent
        }

        if (htmlConfiguration.desktopMode) {
            webview.settings.userAgentString = defaultUserAgent
        }

        // JavaScript, file-URL access, DOM storage and the database are all enabled, and media may
        // play without a user gesture.
        webview.settings.apply {
            javaScriptEnabled = true

            setAllowUniversalAccessFromFileURLs(true)

            blockNetworkImage = false
            blockNetworkLoads = false
            loadsImagesAutomatically = true

            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            builtInZoomControls = true
            displayZoomControls = false

            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false

            setRenderPriority(WebSettings.RenderPriority.HIGH)

            javaScriptCanOpenWindowsAutomatically = true

            setSupportZoom(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            @Suppress("DEPRECATION")
            setDefaultZoom(WebSettings.ZoomDensity.FAR)

            databaseEnabled = true
        }
        webview.isSoundEffectsEnabled = true

        // The page's download requests go to HtmlDownloadListener.
        webview.setDownloadListener(HtmlDownloadListener(this))

        val gameFolderFile =
            if (engineType.contentEquals("rpgmmv")) {
                if (game.folder.endsWith("/www")) { // Is the game folder itself the www folder?
                    File(game.folder).let {
                        if (it.exists()) it else it.parentFile!!
                    }
                } else {
                    File(game.folder + "/www").let {
                        if (it.exists()) it else it.parentFile!!
                    }
                }
            } else if (engineType.contentEquals("rpgmmz")) {
                if (File(game.folder + "/js/rmmz_core.js").exists()) {
                    File(game.folder) // rmmz_core is in the root folder
                } else {
                    File(game.folder + "/www")
                }
            } else {
                File(game.folder)
            }


        // The page's JavaScript sees this object under the name NWJSApi.
        val nwjsApi = NwjsApi(this, gameFolderFile, game, htmlConfiguration)
        webview.addJavascriptInterface(nwjsApi, "NWJSApi")


        // The loader is rooted at the chosen game folder and takes its feature flags from the
        // configuration. mvHtmlEnabled is always false here.
        fileResponseFactory = ResourceLoader(this, gameFolderFile.absolutePath, game.type).apply {
            this.cheatMenuEnabled = enableCheats
            this.copyTextEnabled = enableCopyText
            this.logFile = this@HTMLActivity.logFile
            this.nodeEnabled = allowExternalModules
            this.pixiEnabled = usePixi6
            this.mvHtmlEnabled = false
        }

        // If start throws, server stays null, so loopback requests are answered by ResourceLoader
        // instead.
        if (htmlConfiguration.useServer) {
            server = try {
                Server(gameFolderFile).apply { start() }
            } catch (e: Exception) {
                LogUtils.append(logFile, "Could not start the server: " + e.message)
                null
            }
        }

        if (usePixi6) {
            Log.d("JoiPlay", "Using PixiJS v5")
        }

        if (debug) {
            // In debug mode each console message goes to the log file, and returning true marks it
            // as handled.
            webview.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    LogUtils.append(
                        logFile,
                        consoleMessage.message() + " from " + consoleMessage.sourceId() + " line " + consoleMessage.lineNumber()
                    )
                    return true
                }
            }
        }

        webview.webViewClient = object : WebViewClient() {
            // This runs for both the caching page and the game page, and returns early for
            // caching.html so the scripts are injected only into the game page. With external
            // modules allowed, the wrapper scripts come from external storage and read errors are
            // ignored. Otherwise the bundled assets are evaluated in order: nwjsapi, globals,
            // webgl.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Don't run when just the caching page has been loaded
                if (url != null && url.contains("caching.html")) {
                    super.onPageStarted(view, url, favicon)
                    return
                }

                if (useLocalSaves) {
                    if (allowExternalModules) {

                        val nodeFile = File(Environment.getExternalStorageDirectory().absolutePath + "/JoiPlay/HTML/node_wrapper/node.js")
                        val globalsFile = File(Environment.getExternalStorageDirectory().absolutePath + "/JoiPlay/HTML/node_wrapper/globals.js")

                        try {
                            // Load node.js
                            view?.evaluateJavascript(nodeFile.readText(), null)

                            // Load globals.js
                            view?.evaluateJavascript(globalsFile.readText(), null)
                        } catch (e: Exception) {
                            // Missing or unreadable wrapper scripts are ignored
                        }
                    } else {
                        Log.d("HTMLActivity", "Injecting NWJS API")

                        // Load nwjsapi.js
                        view?.evaluateJavascript(assets.open("html/nwjsapi.js").bufferedReader().use { it.readText() },null)

                        // Load globals.js
                        view?.evaluateJavascript(assets.open("html/globals.js").bufferedReader().use { it.readText() },null)

                        // Load webgl.js
                        view?.evaluateJavascript(assets.open("html/webgl.js").bufferedReader().use { it.readText() }, null)
                    }
                }

                // For rpgm and construct engines, a Default-dispatcher coroutine blocks for 2000
                // ms. It then sends a single ACTION_DOWN for KEYCODE_O to the WebView on the UI
                // thread, with no matching key-up.
                if (engineType.contains("rpgm") || engineType.contains("construct")) {
                    // Send a key press to the page shortly after it started loading
                    CoroutineScope(Dispatchers.Default).launch {
                        Thread.sleep(2000)

                        runOnUiThread {
                            BaseInputConnection(webview, false).sendKeyEvent(
                                KeyEvent(
                                    KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_O
                                )
                            )
                        }
                    }
                }

                super.onPageStarted(view, url, favicon)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val requestUrl = request?.url?.toString() ?: ""

                // With the server running, its own address is answered by the server
                return if (requestUrl.startsWith("file") || (server == null && requestUrl.contains("127.0.0.1"))) {
                    try {
                        if (game.type.contentEquals("construct")) {
                            fileResponseFactory.interceptRequest(requestUrl)
                        } else {
                            fileResponseFactory.resolveResource(requestUrl)

                        }
                    } catch (e: Exception) {
                        LogUtils.append(logFile, e.stackTraceToString())
                        super.shouldInterceptRequest(view, request)
                    }
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }
        }

        // On rpgm engines the scrollbars are hidden and the touch listener resets the screen
        // timer.
        if (engineType.contains("rpgm")) {
            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false

            webview.setOnTouchListener(TouchHandler())
        }

        // The caching page shows while path caching runs, and loadGame replaces it later.
        webview.loadUrl("file:///android_asset/caching.html")

        // For rpgmmv the URL points at www/index.html when that file exists under the root folder,
        // and for rpgmmz at index.html. For other engines, an existing absolute path has the game
        // folder prefix removed. For example, folder "/g/Game" and exec "/g/Game/bin/main.html"
        // give ".../bin/main.html". An existing relative path is appended as it is, and anything
        // else gives index.html.
        val loadGame = {
            val gameUri =
                if (engineType.contentEquals("rpgmmv")) {
                    if (File(gameFolderFile.absolutePath + "/www/index.html").exists()) {
                        // MV games are inside a www subfolder
                        "http://127.0.0.1:4263/www/index.html"
                    } else {
                        "http://127.0.0.1:4263/index.html"
                    }
                } else if (engineType.contentEquals("rpgmmz")) {
                    "http://127.0.0.1:4263/index.html"
                } else {
                    // Remove the gameDir path from the exec file
                    if (File(executableFile).exists()) {
                        "http://127.0.0.1:4263/" + executableFile.replace(game.folder + "/", "")
                    } else {
                        // Relative path?
                        val filePath = game.folder + File.separator + executableFile

                        if (File(filePath).exists()) {
                            "http://127.0.0.1:4263/$executableFile"
                        } else {
                            if (!File(game.folder + "/index.html").exists()) {
                                "http://127.0.0.1:4263/index.html"
                            } else {
                                "http://127.0.0.1:4263/index.html"
                            }
                        }
                    }
                }

            LogUtils.append(logFile, "Executable File URI = $gameUri")

            webview.loadUrl(gameUri)
        }


        // Because a failed cache still leads to loadGame, a caching error never stops the game
        // from launching.
        val cacheExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            LogUtils.append(logFile, "Could not create path cache")
            LogUtils.append(logFile, Log.getStackTraceString(throwable))

            runOnUiThread {
                loadGame()
            }
        }

        // Caching walks game.folder on the IO dispatcher, in a scope of its own rather than under
        // job.
        CoroutineScope(Dispatchers.IO).launch(cacheExceptionHandler) {
            val time = System.currentTimeMillis()

            // Initialize caching
            fileResponseFactory.cacheFiles(File(game.folder))

            if (debug) {
                LogUtils.append(logFile, "Path caching took " + (System.currentTimeMillis() - time))
            }

        }.invokeOnCompletion {
            // A failed caching job loads the game from cacheExceptionHandler
            if (it == null) runOnUiThread {
                // A successful cache is the only case that loads the game from here.
                loadGame()
            }
        }
    }

    /**
     * The timer, the server and job are all stopped before super.onDestroy.
     */
    override fun onDestroy() {
        screenTimer?.timer?.cancel()
        server?.stop()
        job.cancel()

        super.onDestroy()
    }

    /**
     * A motion event goes to handleMotionEvent first and then to handleGenericMotionEvent, and it
     * stops at the first one that consumes it.
     */
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (joiPad.handleMotionEvent(it)) return true
        }

        event?.let {
            if (joiPad.handleGenericMotionEvent(event)) return true
        }

        return super.onGenericMotionEvent(event)
    }


    /**
     * Only rpgm engines suspend their WebAudio context on pause. The try/catch keeps a missing
     * context from raising an error in the page.
     */
    override fun onPause() {

        if (engineType.startsWith("rpgm")) {
            webview.evaluateJavascript(
                "try { WebAudio._context.suspend(); } catch(e) { }",
                null
            )
        }

        super.onPause()
    }

    /**
     * Resumes the WebAudio context that onPause suspended, again only for rpgm engines.
     */
    override fun onResume() {

        if (engineType.startsWith("rpgm")) {
            webview.evaluateJavascript(
                "try { WebAudio._context.resume(); } catch(e) { }",
                null
            )
        }

        super.onResume()
    }

    /**
     * Each focus change hides the system bars again, using the insets controller on API 30 and
     * above and the legacy flags below that.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.apply {
                // Hide status and navigation bars for persistent immersive mode
                systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Stay hidden until interaction
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                                or View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // Ensure content layout doesn't shift
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // Allow content to extend under navigation bar
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE // Keep layout consistent
                        )
            }
        }

    }

    /**
     * Left empty, so the back button never finishes the activity; JoiPad still sees the key first
     * through dispatchKeyEvent.
     */
    override fun onBackPressed() {
    }

    /**
     * For a game folder under external storage, configuration.json is read from that folder.
     * Otherwise it is read from JoiPlay/games/<id>. A missing file leaves the configuration as it
     * was, and parse errors are only logged.
     */
    fun loadConfiguration() {
        val file = File(
            when {
                game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath) -> "${game.folder}/configuration.json"
                else -> "${Environment.getExternalStorageDirectory().absolutePath}/JoiPlay/games/${game.id}/configuration.json"
            }
        )
        if (file.exists()) {
            try {
                ConfigLoader.loadConfigurationFile(htmlConfiguration, file)
            } catch (e: Exception) {
                Log.d("HTMLActivity", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Returning false lets the WebView handle the touch as well, so resetting the timer does not
     * consume the input.
     */
    private inner class TouchHandler : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            screenTimer?.reset()
            return false
        }
    }

    /**
     * Both user agents are desktop-style strings; the first is used for rpgmmz and desktop mode,
     * and the second for construct games.
     */
    companion object {
        const val defaultIndex = 0
        private const val defaultUserAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36"
        private const val nwjsUserAgent =
            "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko, Chrome, Safari) NWjs/0.32.0"
    }
}
