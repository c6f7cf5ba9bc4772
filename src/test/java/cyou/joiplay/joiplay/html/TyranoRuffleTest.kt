/*
 * Runs two end-to-end paths for web-based players. In the first, a Tyrano game is launched from
 * its library row. In the second, an SWF opened from another app reaches the Ruffle player through
 * the splash and main screens. The Tyrano test checks the page the player builds, the interception
 * that serves game files, state surviving recreation, and the close confirmation on back. The
 * Ruffle test checks the player options written into the inline page, the movie returned by the
 * activity's serve method, and the bundled player script with the wasm modules it names.
 */
package cyou.joiplay.joiplay.html

import cyou.joiplay.joiplay.screens.request
import cyou.joiplay.joiplay.screens.await
import cyou.joiplay.joiplay.screens.freshConfig
import cyou.joiplay.joiplay.screens.row
import cyou.joiplay.joiplay.screens.saveGames
import cyou.joiplay.joiplay.screens.startMain
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.RuffleActivity
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TyranoRuffleTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun tyranoGameFromItsRowIsServedWithThePlayerScriptTakesTouchesAndBackAsksBeforeClosing() {
        val folder = temp.newFolder("tyrano")
        // head and body on one line: the script goes before </head> and the rest of the line stays
        File(folder, "index.html").writeText("""<!DOCTYPE html><html><head><meta charset="UTF-8"><title>Paper Crane</title></head><body><div id="tyrano_base"></div></body></html>""")
        File(folder, "data/scenario").mkdirs()
        File(folder, "data/scenario/first.ks").writeText("*start")
        // A clean configuration with only this game saved, so row 0 is this game.
        freshConfig()
        saveGames(Game("Tyrano", "tyrano", folder.absolutePath, type = "tyrano"))
        val main = startMain()
        main.row(0).performClick()
        // The row click only records a started intent, so the test builds the player activity from
        // that intent itself.
        val controller = Robolectric.buildActivity(TyranoActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        var activity = controller.get()

        // The player loads the page as data with a base URL, so relative requests in it resolve
        // against the loopback origin that the interception serves.
        val page = await { shadowOf(activity.webview).lastLoadDataWithBaseURL }
        assertEquals("http://127.0.0.1:4263/index.html", page.baseUrl)
        // Expected output: the script tag sits just before </head> with a newline after it, the
        // rest of the original line follows unchanged, and the page ends with a newline.
        assertEquals("""<!DOCTYPE html><html><head><meta charset="UTF-8"><title>Paper Crane</title><script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>
</head><body><div id="tyrano_base"></div></body></html>
""", page.data)
        // no listener consumes a tap: it goes on to the WebView's own onTouchEvent (whose stand-in here answers false)
        assertFalse(activity.webview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)))
        val client = shadowOf(activity.webview).webViewClient
        val scenario = client.shouldInterceptRequest(activity.webview, request("http://127.0.0.1:4263/data/scenario/first.ks"))!!
        assertEquals("*start", scenario.data.bufferedReader().readText())
        // the player script is left to the WebView's own asset loading
        assertNull(client.shouldInterceptRequest(activity.webview, request("file:///android_asset/tyrano_player.js")))
        // recreated from its saved state (a rotation), the player still serves the game's files and has its NWJSApi
        activity = controller.recreate().get()
        val restored = shadowOf(activity.webview).webViewClient.shouldInterceptRequest(activity.webview, request("http://127.0.0.1:4263/data/scenario/first.ks"))!!
        assertEquals("*start", restored.data.bufferedReader().readText())
        assertTrue(shadowOf(activity.webview).getJavascriptInterface("NWJSApi") is NwjsApi)

        // Back does not finish at once. After the main looper runs, a confirmation dialog shows
        // with the close message, and the activity keeps running until its positive button is
        // clicked.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(activity.getString(R.string.close_game_msg),
            dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
        assertTrue(!activity.isFinishing)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun swfOpenedWithTheAppPlaysInRuffleWithTheRuffleSettings() {
        // intro.json is written as finished before launching, so the flow under test starts from
        // an app past its intro.
        File(JoiPlay.configurationDir, "intro.json").writeText("""{"finished":true}""")
        // The three Ruffle options go into the shared JoiPlay.settings. The page must carry them,
        // with scaleMode "exactfit" appearing as scale "exactFit".
        JoiPlay.settings.ruffle["quality"] = PrimitiveData(null, "low", null)
        JoiPlay.settings.ruffle["scaleMode"] = PrimitiveData(null, "exactfit", null)
        JoiPlay.settings.ruffle["letterbox"] = PrimitiveData(null, "off", null)
        // Three bytes are enough: the test only checks that the file is served whole (size 3), not
        // that it plays.
        val swf = File(temp.newFolder("flash"), "movie.swf").apply { writeBytes(byteArrayOf(0x46, 0x57, 0x53)) }

        val app = RuntimeEnvironment.getApplication()
        // The splash screen receives the view intent and starts the main screen. Once set up, the
        // main screen starts the Ruffle activity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(swf))).setup().get()
        val main = await { shadowOf(splash).nextStartedActivity }
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        // The application's queue of started intents is drained until the Ruffle one appears,
        // skipping any others.
        val ruffle = await { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == RuffleActivity::class.java.name } }
        val activity = Robolectric.buildActivity(RuffleActivity::class.java, ruffle).setup().get()

        val page = shadowOf(activity.webview).lastLoadDataWithBaseURL
        assertTrue(page.data, page.data.contains("player.load(\"movie.swf\")"))
        // The page must also carry preferredRenderer "webgl", although no option above sets it.
        assertTrue(page.data.contains("\"quality\":\"low\"") && page.data.contains("\"scale\":\"exactFit\"") && page.data.contains("\"preferredRenderer\":\"webgl\""))
        // serve maps the page's base URL plus the file name to the movie's bytes.
        assertEquals(3, activity.serve(page.baseUrl + "movie.swf")!!.data.readBytes().size)
        assertTrue(page.data.contains("\"letterbox\":\"off\"") && page.data.contains("<script src=\"ruffle/ruffle.js\">"))
        // the player script and the wasm modules it names come from the assets the build fetched from npm
        val client = shadowOf(activity.webview).webViewClient
        val player = client.shouldInterceptRequest(activity.webview, request(page.baseUrl + "ruffle/ruffle.js"))!!
        assertEquals("text/javascript", player.mimeType)
        val js = player.data.bufferedReader().readText()
        // Collects every quoted *.wasm name in the script, so the check follows whatever modules
        // the bundled player names rather than a fixed list.
        val wasm = Regex("\"(\\w+\\.wasm)\"").findAll(js).map { it.groupValues[1] }.toSet()
        assertTrue(js.contains("RufflePlayer") && wasm.isNotEmpty())
        for (name in wasm) {
            val module = client.shouldInterceptRequest(activity.webview, request(page.baseUrl + "ruffle/" + name))!!
            assertEquals("application/wasm", module.mimeType)
            // Only the first four bytes of each module are compared, against the header written in
            // the assertion.
            assertEquals("\u0000asm", String(module.data.readNBytes(4)))
        }
    }
}
