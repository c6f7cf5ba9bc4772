/*
 * Drives the HTML player activity under Robolectric against a throwaway RPG Maker MV folder and
 * checks three ways it serves the game: through the WebView client's request interception, through
 * an optional loopback HTTP server, and through the JavaScript bridge registered as NWJSApi. Each
 * test builds the folder with mvGame and launches with start, which passes the game and settings
 * as JSON intent extras. It then calls the client or bridge directly instead of running a page.
 * The patch list written by mvGame is what the interception tests expect to see applied to served
 * scripts.
 */
package cyou.joiplay.joiplay.html

import cyou.joiplay.joiplay.screens.request
import cyou.joiplay.joiplay.screens.waitFor
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import com.fasterxml.jackson.databind.ObjectMapper
import android.webkit.MimeTypeMap
import org.robolectric.RuntimeEnvironment
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HTMLActivityTest {
    @get:Rule
    val temp = TemporaryFolder()

    private fun mvGame(): File {
        val folder = temp.newFolder("game")
        File(folder, "www/js").mkdirs()
        File(folder, "www/index.html").writeText("<html><head></head><body>game</body></html>")
        File(folder, "www/js/main.js").writeText("var ORIGINAL = 1;")
        File(folder, "www/patches.json").writeText("""[{"find": "ORIGINAL", "replace": "PATCHED"}, {"engine": "rpgmmz", "find": "var", "replace": "let"}]""")
        return folder
    }

    /**
     * setup() takes the activity through create, start and resume. The html map becomes the
     * settings' html section, so a test turns options such as useServer on by key. The controller
     * is returned so a test can drive later lifecycle steps.
     */
    private fun start(folder: File, html: Map<String, PrimitiveData> = emptyMap()) =
        Robolectric.buildActivity(HTMLActivity::class.java, Intent(RuntimeEnvironment.getApplication(), HTMLActivity::class.java)
            .putExtra("game", Json.encodeToString(Game("Test", "test", folder.absolutePath, type = "rpgmmv")))
            .putExtra("settings", Json.encodeToString(Settings(html = html.toMutableMap()))))
            .setup()


    @Test
    fun gameFilesAreServedThroughTheInterceptionWithTypeAndPatches() {
        // Registers html in Robolectric's MIME map so the page's type can resolve to text/html.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html")
        val folder = mvGame()
        // On disk the name has a capital T, and the later request asks for title.js in lower case.
        File(folder, "www/js/Title.js").writeText("var ORIGINAL = 2;")
        val activity = start(folder).get()
        val client = shadowOf(activity.webview).webViewClient

        val page = client.shouldInterceptRequest(activity.webview, request("http://127.0.0.1:4263/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.bufferedReader().readText().contains("game"))

        val script = client.shouldInterceptRequest(activity.webview, request("http://127.0.0.1:4263/js/main.js"))!!
        assertEquals("text/javascript", script.mimeType)
        assertEquals("var PATCHED = 1;", script.data.bufferedReader().readText())
        // a script asked for in another case comes from the path cache, patched as well
        waitFor { shadowOf(activity.webview).lastLoadedUrl == "http://127.0.0.1:4263/index.html" }
        val cached = client.shouldInterceptRequest(activity.webview, request("http://127.0.0.1:4263/js/title.js"))!!
        assertEquals("var PATCHED = 2;", cached.data.bufferedReader().readText())

        // A missing audio file is not an error here: the answer holds the bundled rpgm/null.ogg
        // asset, compared byte for byte.
        val sound = client.shouldInterceptRequest(activity.webview, request("http://127.0.0.1:4263/audio/se/Missing.ogg"))!!
        assertTrue(sound.data.readBytes().contentEquals(activity.assets.open("rpgm/null.ogg").readBytes()))
    }

    @Test
    fun fileWhoseNameHoldsAPercentSignAfterAnEscapeIsServed() {
        val folder = mvGame()
        File(folder, "www/js/A%-1.js").writeText("var A = 1;")
        val activity = start(folder).get()
        val client = shadowOf(activity.webview).webViewClient

        // asked on a thread of its own, as the WebView does, so a request that never returns fails here
        var served: String? = null
        kotlin.concurrent.thread(isDaemon = true) {
            // The path escapes the first letter and then holds a lone percent sign followed by
            // "-1", which is not a valid escape. The decoded name must still match A%-1.js on
            // disk.
            served = client.shouldInterceptRequest(activity.webview, request("http://127.0.0.1:4263/js/%41%-1.js"))?.data?.bufferedReader()?.readText()
        }.join(10000)
        // If the thread is still blocked after the ten-second join, served stays null and the
        // assertion fails.
        assertEquals("var A = 1;", served)
    }

    @Test
    fun withUseServerTheLoopbackServerAnswersUntilTheGameCloses() {
        // The third PrimitiveData slot carries a boolean, and useServer set to true makes the
        // activity answer on port 4263.
        val controller = start(mvGame(), mapOf("useServer" to PrimitiveData(null, null, true)))
        val base = "http://" + InetAddress.getLoopbackAddress().hostAddress + ":4263"

        val found = URL("$base/js/main.js").openConnection() as HttpURLConnection
        assertEquals(200, found.responseCode)
        assertEquals("text/javascript", found.contentType)
        assertEquals("var ORIGINAL = 1;", found.inputStream.bufferedReader().readText())
        // A path with no file behind it is answered 404.
        assertEquals(404, (URL("$base/nothing.js").openConnection() as HttpURLConnection).responseCode)

        // Taking the lifecycle through to destroy must stop the server. Afterwards the connection
        // itself fails, so responseCode throws and runCatching records a failure.
        controller.pause().stop().destroy()
        assertTrue(runCatching { (URL("$base/js/main.js").openConnection() as HttpURLConnection).responseCode }.isFailure)
    }

    @Test
    fun gameJsWritesReadsListsAndDeletesASaveThroughTheBridge() {
        val activity = start(mvGame()).get()
        // The bridge is taken from the WebView's registered interfaces and called directly, as the
        // game's script would.
        val api = shadowOf(activity.webview).getJavascriptInterface("NWJSApi") as NwjsApi
        // Save paths are rooted at the bridge's execDir.
        val save = api.execDir() + "/save/file1.rpgsave"
        assertFalse(api.existsSync(save))
        api.writeFileSync(save, "slot one")
        assertTrue(api.existsSync(save))
        assertEquals("slot one", api.readFileSync(save, "utf8"))
        // readdirSync answers a JSON array string. It is unpacked into a list to check that the
        // only entry is the bare file name.
        assertEquals(listOf("file1.rpgsave"), org.json.JSONArray(api.readdirSync(api.execDir() + "/save")).let { a -> List(a.length()) { a.getString(it) } })
        api.unlinkSync(save)
        assertFalse(api.existsSync(save))
    }

    @Test
    fun dumpedYamlOfAnObjectLoadsBackAsTheObject() {
        val api = shadowOf(start(mvGame()).get().webview).getJavascriptInterface("NWJSApi") as NwjsApi
        val json = """{"name":"Hero","level":3,"items":["potion"],"flags":{"met":true}}"""
        // Both sides are parsed to trees, so key order and formatting don't matter. The round trip
        // must keep strings, numbers, arrays, nested objects and booleans.
        assertEquals(ObjectMapper().readTree(json), ObjectMapper().readTree(api.loadYAML(api.dumpYAML(json))))
    }

    @Test
    fun gamepadRotateButtonTurnsTheGameToPortraitAndBack() {
        val activity = start(mvGame()).get()
        // the system starts the activity in its manifest orientation; Robolectric leaves it unspecified
        activity.requestedOrientation = activity.packageManager.getActivityInfo(activity.componentName, 0).screenOrientation
        // Each click toggles between sensor portrait and sensor landscape. Starting from the
        // manifest orientation, the first click gives portrait and the second gives landscape
        // again.
        val rotate = activity.findViewById<View>(cyou.joiplay.joiplay.R.id.joipadRotate)
        rotate.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        rotate.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }
}
