/*
 * Sets up a fullscreen WebView that loads a generated page. Each request under the page's base
 * address is answered in shouldInterceptRequest from the APK assets or the game folder, so no
 * server process runs. The settings JSON feeds both the gamepad, through ConfigLoader, and the
 * Ruffle config, and the idle timeout is optional. Keys, controller motion and Back reach JoiPad
 * first, and onDestroy stops the timer and the WebView.
 */
package cyou.joiplay.joiplay.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import config.ConfigLoader
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.joipad.JoiPad
import cyou.joiplay.joipad.ScreenTimeout
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.UrlDecoder
import cyou.joiplay.joiplay.utilities.getInt
import cyou.joiplay.joiplay.utilities.getString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import settings.LaunchSettings
import java.io.File

/**
 * Plays a Flash (.swf) game with the Ruffle web player: the page, Ruffle's files (assets
 * `ruffle/`) and the game's files are all answered from the player's own address.
 */
class RuffleActivity : Activity() {
    lateinit var webview: WebView
    private lateinit var game: Game
    private lateinit var joiPad: JoiPad
    /**
     * Exists only when screenTimeout in the app settings is above 0.
     */
    private var screenTimeout: ScreenTimeout? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ruffle)
        webview = findViewById(R.id.ruffleWeb)
        // The game extra is required; its folder and execFile drive everything the page loads.
        game = Json.decodeFromString(Game.serializer(), intent.getStringExtra("game")!!)

        val settingsJson = intent.getStringExtra("settings")
        // Decoded here for the timeout and the Ruffle options; loadLaunchSettings decodes the same
        // text again on its own.
        val settings = ConfigLoader.parseSettings(settingsJson)
        val launchSettings = LaunchSettings()
        ConfigLoader.loadLaunchSettings(launchSettings, settingsJson)
        // A value of 10 gives a 10-minute idle limit; 0, a missing key or no settings turn the
        // limit off.
        val timeout = settings?.app?.getInt("screenTimeout", 0) ?: 0
        if (timeout > 0) screenTimeout = ScreenTimeout(this, timeout)

        // One object receives both released keys (as keySender) and the exit request (as
        // exitListener).
        val callbacks = ActivityCallbacks(this)
        joiPad = JoiPad().apply {
            activity = this@RuffleActivity
            this.launchSettings = launchSettings
            setupGame(game)
            // Presses reach the activity through keyListener; no pressHandler or releaseHandler is
            // set.
            keyListener = MenuClickListener(this@RuffleActivity)
            keySender = callbacks
            exitListener = callbacks
            // launchSettings is assigned above because attach reads it.
            attach(this@RuffleActivity, findViewById<FrameLayout>(R.id.ruffleLay))
            touchTracker = screenTimeout
        }

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // Lets Ruffle start audio without a tap.
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.setDownloadListener(DownloadStartListener(this))
        webview.webViewClient = object : WebViewClient() {
            // Requests that serve() does not answer (null) fall through to the WebView's normal
            // loading.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                request?.url?.toString()?.let { serve(it) } ?: super.shouldInterceptRequest(view, request)
        }
        // An absolute execFile is cut to its file name, and a relative one such as "swf/game.swf"
        // is kept as given; serve() resolves both against the game folder.
        val swf = File(game.execFile ?: "").let { if (it.isAbsolute) it.name else it.path }
        // With this base URL, the page's relative paths, ruffle/ruffle.js and the swf, come back
        // through serve().
        webview.loadDataWithBaseURL(BASE_URL, playerPage(swf, settings?.ruffle ?: emptyMap()), "text/html", "UTF-8", null)
    }

    /** Ruffle's own files come from the assets, everything else from the game folder. */
    fun serve(url: String): WebResourceResponse? {
        // Requests for any other host or port are left to the WebView.
        if (!url.startsWith(BASE_URL)) return null
        // The path is the text after the base and before any "?", passed through
        // UrlDecoder.decode; "ruffle/ruffle.js?x=1" becomes "ruffle/ruffle.js".
        val path = UrlDecoder.decode(url.removePrefix(BASE_URL).substringBefore("?"))
        // Types FileUtils cannot tell are served as generic binary.
        val mimeType = FileUtils.getMimeType(File(path)) ?: "application/octet-stream"
        // Anything under ruffle/ comes only from the assets, even when the game folder has such a
        // folder; a missing asset returns null.
        if (path.startsWith("ruffle/")) {
            return try {
                WebResourceResponse(mimeType, null, assets.open(path))
            } catch (e: Exception) {
                null
            }
        }
        // Both paths are made canonical, so ".." segments and symlinks are resolved before the
        // prefix check.
        val root = File(game.folder).canonicalFile
        val file = File(root, path).canonicalFile
        // Only a regular file strictly inside the game folder is served, so "../x" resolves
        // outside and is refused. The added separator stops a sibling folder such as "Game2"
        // passing as "Game".
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) return null
        return WebResourceResponse(mimeType, null, file.inputStream())
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Mapped controller buttons are consumed by the pad; every other key goes through the
        // normal dispatch.
        if (joiPad.handleKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (joiPad.handleMotionEvent(event)) return true
        return super.onGenericMotionEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back opens the pad's menu, which has the exit
        joiPad.toggleState = true
        // toggleState is set to match the dialog that applyToggleState opens.
        joiPad.applyToggleState(true)
    }

    override fun onDestroy() {
        // Cancelling the timer stops its checks, so it cannot finish an activity that is already
        // destroyed.
        screenTimeout?.timer?.cancel()
        webview.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * serve() matches every page request against this base by prefix.
         */
        private const val BASE_URL = "http://127.0.0.1:4263/"

        /** The page that plays the swf with the Ruffle settings (renderer, quality, scale mode, letterbox, load behaviour). */
        fun playerPage(swf: String, ruffle: Map<String, PrimitiveData>): String {
            // The config is built as JSON and inlined into the page before ruffle.js loads, where
            // Ruffle reads it from window.RufflePlayer.config. Missing settings get the defaults
            // given here.
            val config = JSONObject()
                .put("autoplay", "on")
                .put("unmuteOverlay", "hidden")
                .put("quality", ruffle.getString("quality", "high"))
                .put("scale", scaleModes[ruffle.getString("scaleMode", "showall")] ?: "showAll")
                .put("letterbox", ruffle.getString("letterbox", "on"))
                .put("loadBehavior", ruffle.getString("loadBehavior", "streaming"))
            // "opengl" becomes "webgl" and "vulkan" becomes "webgpu"; "auto" or any other value
            // leaves preferredRenderer unset, so Ruffle picks its own.
            renderers[ruffle.getString("backend", "auto")]?.let { config.put("preferredRenderer", it) }
            // The swf name goes through JSONObject.quote, so quotes in it cannot end the script
            // string; $config inserts the JSON object's text.
            return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#player{width:100%;height:100%}</style>
<script>window.RufflePlayer = window.RufflePlayer || {}; window.RufflePlayer.config = $config;</script>
<script src="ruffle/ruffle.js"></script></head>
<body><div id="player"></div><script>
var player = window.RufflePlayer.newest().createPlayer();
player.style.width = '100%'; player.style.height = '100%';
document.getElementById('player').appendChild(player);
player.load(${JSONObject.quote(swf)});
</script></body></html>"""
        }

        /**
         * Settings store lowercase names while Ruffle takes camelCase; an unknown scale mode falls
         * back to showAll.
         */
        private val scaleModes = mapOf("showall" to "showAll", "noborder" to "noBorder", "exactfit" to "exactFit", "noscale" to "noScale")
        private val renderers = mapOf("opengl" to "webgl", "vulkan" to "webgpu")
    }
}
