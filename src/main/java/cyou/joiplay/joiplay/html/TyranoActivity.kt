package cyou.joiplay.joiplay.html

import android.annotation.SuppressLint
import android.app.Activity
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
import android.view.inputmethod.InputConnection
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joipad.JoiPad
import cyou.joiplay.joipad.ScreenTimeout
import config.ConfigLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.afollestad.materialdialogs.MaterialDialog
import tyrano.TyranoConfiguration
import settings.LaunchSettings
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class TyranoActivity : Activity() {
    lateinit var webview: WebView
    /**
     * Stays false through the first onResume, which directly follows onCreate, so webview.onResume
     * is only called when returning from a real pause.
     */
    private var resumed = false
    private lateinit var webLay: RelativeLayout
    private lateinit var game: Game
    private var screenTimeout: ScreenTimeout? = null
    lateinit var joiPad: JoiPad
    val tyranoConfiguration = TyranoConfiguration()
    val launchSettings = LaunchSettings()
    /**
     * Chooses where configuration.json lives. If the game folder is under the external storage
     * root, for example /storage/emulated/0/Games/X, the file is
     * /storage/emulated/0/Games/X/configuration.json. Otherwise it is
     * JoiPlay/games/<id>/configuration.json under that root. A missing file leaves
     * tyranoConfiguration untouched. It runs after the intent settings are loaded, so whatever the
     * file sets is applied last.
     */
    fun loadConfiguration(){
        val file =  if(game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)){ File("${game.folder}/configuration.json") }else { File("${Environment.getExternalStorageDirectory().absolutePath}/JoiPlay/games/${game.id}/configuration.json") }
        if(file.exists()){
            try {
                ConfigLoader.loadConfigurationFile(tyranoConfiguration, file)
            } catch (e: Exception) {
                Log.d("TyranoActivity", Log.getStackTraceString(e))
            }
        }

    }
    /**
     * JoiPad gets every non-null key event first; when it reports the event handled, neither the
     * WebView nor the default handling sees it.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if(event != null) {
            if (joiPad.handleKeyEvent(event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Asks for confirmation before leaving. "Yes" destroys the WebView and then finishes, and
     * onDestroy calls destroy again inside a try so that second call cannot throw out.
     */
    override fun onBackPressed() {
        MaterialDialog(this).title(R.string.close).message(R.string.close_game_msg).positiveButton(R.string.yes) { _ ->
            webview.destroy()
            finish()
        }.negativeButton(R.string.no) {
            it.cancel()
        }.show()
    }

    @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature must be requested before any content is set, which happens at
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Below API 30 the deprecated visibility flags hide the bars. From API 30 the insets
        // controller hides them, and a swipe shows them only briefly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = disableSystemUIFlags
        } else {
            window.setDecorFitsSystemWindows(false)
            window.decorView.windowInsetsController!!.hide(WindowInsets.Type.systemBars())
            window.decorView.windowInsetsController!!.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            )
        }
        // Theme and launcher setup run before setContentView so the inflated layout picks them up.
        ThemeManager.applyTheme(this, JoiPlay.getSettings().themeConfig)
        LauncherUtils.setupActivity(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tyrano)

        webLay = this.findViewById(R.id.webLay)
        webview = this.findViewById(R.id.aWebView)
        val gameFolder: String
        val externalStorage: String
        // The "game" extra is required; if it is absent, !! throws and the activity fails to
        // start.
        game = Json.decodeFromString<Game>(intent.getStringExtra("game")!!)

        // All three loads share one try, so an exception in the launch settings skips the Tyrano
        // configuration and configuration.json, leaving their defaults in place.
        try {
            val settings = intent.getStringExtra("settings")
            ConfigLoader.loadLaunchSettings(launchSettings, settings)
            ConfigLoader.loadTyranoConfiguration(tyranoConfiguration, settings)
            loadConfiguration()

        } catch (e: Exception) {
            Log.d("TyranoActivity", Log.getStackTraceString(e))
        }

        // A timeout of zero or less leaves screenTimeout null, so JoiPad's touchTracker is null
        // too.
        if (tyranoConfiguration.screenTimeout > 0) {
            screenTimeout = ScreenTimeout(this, tyranoConfiguration.screenTimeout)
        }
        joiPad = JoiPad()
        joiPad.activity = this
        joiPad.launchSettings = launchSettings
        // The cheats flag drives both the JoiPad menu here and the ResourceLoader cheat menu
        // below.
        joiPad.menuEnabled = tyranoConfiguration.cheats //Enable menu
        joiPad.setupGame(game)
        joiPad.pressHandler = HtmlPadPressHandler(this)
        joiPad.releaseHandler = HtmlPadReleaseHandler(this)
        joiPad.eventHandler = HtmlPadEventHandler(this)
        joiPad.attach(this, webLay)
        joiPad.touchTracker = screenTimeout


        gameFolder = game.folder
        val isExternal = FileUtils.isExternalStoragePath(game.folder)
        externalStorage = "${JoiPlay.getExternalFilesDir()!!.absolutePath}${File.separator}${game.id}"


        webview.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        webview.layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
        val connection: InputConnection = BaseInputConnection(webview, true)
        webview.settings.blockNetworkImage = false
        webview.settings.blockNetworkLoads = false
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowFileAccess = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.settings.builtInZoomControls = true
        webview.settings.domStorageEnabled = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.settings.javaScriptEnabled = true
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.setSupportZoom(false)
        webview.settings.displayZoomControls = false
        webview.settings.allowUniversalAccessFromFileURLs = true
        // A restored page loads its files through the same client and bridge as a new start
        val resourceLoader = ResourceLoader(this, game.folder, game.type)
        resourceLoader.cheatMenuEnabled = tyranoConfiguration.cheats
        resourceLoader.copyTextEnabled = false
        // allowExternalModules also selects the user agent and which of the two load paths runs
        // after caching.
        resourceLoader.nodeEnabled = tyranoConfiguration.allowExternalModules
        webview.webViewClient = FileRequestWebViewClient(resourceLoader)
        // The page's JavaScript reaches NwjsApi as window.NWJSApi, for restored and fresh pages
        // alike.
        webview.addJavascriptInterface(
            NwjsApi(this, File(game.folder), game, null),
            "NWJSApi"
        )
        // Returning here also skips the scroll-bar and touch-listener setup at the end of
        // onCreate.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
            return
        } else {
            val gamePath = File(game.folder)
            val defaultUserAgent = webview.settings.userAgentString
            // With external modules the page sees a desktop-style agent ending in TyranoElectron.
            // Otherwise the device's default agent gets ";tyranoplayer-android-1.0" appended.
            webview.settings.userAgentString = if (tyranoConfiguration.allowExternalModules) {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) JoiPlay/96.0.4664.45 Safari/537.36 TyranoElectron"
                } else {
                "$defaultUserAgent;tyranoplayer-android-1.0"
            }

            webview.settings.javaScriptEnabled = true
            webview.settings.allowFileAccessFromFileURLs = true
            webview.settings.allowUniversalAccessFromFileURLs = true
            webview.settings.domStorageEnabled = true
            webview.settings.mediaPlaybackRequiresUserGesture = false
            webview.settings.useWideViewPort = true
            webview.settings.loadWithOverviewMode = true
            webview.settings.loadsImagesAutomatically = true
            // Passing true also clears the disk cache, so files from an earlier run are not served
            // from the cache.
            webview.clearCache(true)



            // This placeholder page stays visible while cacheFiles runs.
            webview.loadUrl("file:///android_asset/caching.html")

            // Cache the game files in the background, then open the game
            CoroutineScope(Dispatchers.IO).launch {
                resourceLoader.cacheFiles(File(game.folder))
            }.invokeOnCompletion {
                if (tyranoConfiguration.allowExternalModules) {
                    runOnUiThread {
                        // The injected window.onerror logs the message, URL, line and, when
                        // present, column and error to the console. Returning true suppresses the
                        // default error report.
                        webview.loadUrl("http://127.0.0.1:4263/index.html")
                        val injectJavascript =
                            "window.onerror = function(msg, url, line, col, error) { var extra = !col ? '' : '\\ncolumn: ' + col; extra += !error ? '' : '\\nerror: ' + error; console.log(\"Error: \" + msg + \"\\nurl: \" + url + \"\\nline: \" + line + extra); var suppressErrorAlert = true; return suppressErrorAlert; };"
                        webview.evaluateJavascript(
                            injectJavascript,
                            null
                        )
                    }
                } else {
                    // Reads the game's own index.html as UTF-8. If it is missing or unreadable,
                    // the error is logged and the caching page stays on screen. use closes the
                    // reader after injection.
                    runOnUiThread(fun() {
                        try {
                            val reader = BufferedReader(
                                InputStreamReader(
                                    FileInputStream(
                                        File(
                                            game.folder + File.separator + "index.html"
                                        )
                                    ),
                                    "UTF-8"
                                )
                            )
                            reader.use { injectTyranoScript(this@TyranoActivity, it) }
                        } catch (e: Exception) {
                            Log.d("JoiPlay", Log.getStackTraceString(e))
                        }
                    })
                }
            }

        }

        webview.setVerticalScrollBarEnabled(false)
        webview.setHorizontalScrollBarEnabled(false)
        // Returning false lets every touch continue to the WebView's own handling.
        webview.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                return false
            }

        })

    }

    /**
     * Cancels the screen-timeout timer so it cannot fire after the activity is gone.
     */
    override fun onDestroy() {
        screenTimeout?.let { it.timer?.cancel() }
        try {
            webview.destroy()
        } catch (e: Exception) {
            // the WebView may be missing or already destroyed
        }
        super.onDestroy()
    }


    /**
     * JoiPad sees each event twice over: handleMotionEvent first, then handleGenericMotionEvent.
     * The first to return true consumes the event.
     */
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            if (joiPad.handleMotionEvent(event)) {
                return true
            }
        }
        if (event != null) {
            if (joiPad.handleGenericMotionEvent(event)) {
                return true
            }
        }
        return super.onGenericMotionEvent(event)
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
    }

    override fun onRestoreInstanceState(outState: Bundle) {
        super.onRestoreInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()

        if (resumed) {
            webview.onResume()
        } else {
            resumed = true
        }
    }

    /**
     * Writes the WebView's history into the bundle that onCreate hands to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webview.saveState(outState)
    }

    /**
     * Reapplies the immersive flags each time the window regains focus, for example after the
     * close dialog is dismissed.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = disableSystemUIFlags
        }
    }

    /**
     * Routes page requests to the ResourceLoader so game files are served from the game folder
     * rather than loaded directly.
     */
    class FileRequestWebViewClient(private val resourceLoader: ResourceLoader) :
        WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            val url = request?.url?.toString()
            return if (url!!.startsWith("file") or url.contains("127.0.0.1")){
                try {
                    resourceLoader.resolveResource(url)
                } catch (e: Exception) {
                    super.shouldInterceptRequest(view, request)
                }
            } else {
                super.shouldInterceptRequest(view, request)
            }
        }
    }

    private companion object {
        private const val NO_FLAGS = 0
        /**
         * Does the same as the external-modules branch after caching: it opens the local index URL
         * and installs the logging window.onerror handler.
         */
        private fun loadGameUrl(activity: TyranoActivity) {
            activity.webview.loadUrl("http://127.0.0.1:4263/index.html")
            val injectJavascript =
                "window.onerror = function(msg, url, line, col, error) { var extra = !col ? '' : '\\ncolumn: ' + col; extra += !error ? '' : '\\nerror: ' + error; console.log(\"Error: \" + msg + \"\\nurl: \" + url + \"\\nline: \" + line + extra); var suppressErrorAlert = true; return suppressErrorAlert; };"
            activity.webview.evaluateJavascript(
                injectJavascript,
                null
            )

        }
        private fun injectTyranoScript(activity: TyranoActivity, reader: BufferedReader) {
            try {
                var line = reader.readLine()
                val total = StringBuffer()
                while (line != null) {
                    if (line.indexOf("</head>", 0) != -1) {
                        total.append(line.substringBefore("</head>"))
                        total.append("<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>")
                        total.append("\n")
                        total.append("</head>")
                        total.append(line.substringAfter("</head>"))
                    } else {
                        total.append(line)
                    }
                    total.append("\n")
                    line = reader.readLine()
                }
                activity.runOnUiThread {
                    // The page is given with the player script in its head
                    activity.webview.loadDataWithBaseURL("http://127.0.0.1:4263/index.html", total.toString(), "text/html", "UTF-8", null)
                }
            } catch (e: Exception) {
                Log.d("JoiPlay", Log.getStackTraceString(e))
            }
        }

        // Immersive sticky fullscreen
        @Suppress("DEPRECATION")
        private const val disableSystemUIFlags: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
