/*
 * Checks account verification in the hub activity against a local BackendServer started before
 * each test. A sign-up gives a token, a view intent carrying that token opens the activity, and
 * the test polls the info text until it leaves its "Verifying" state. The file also defines two
 * helpers that OnlineTest reuses. pageServer points the app's server property at a server that
 * answers HTML. uncaught collects exceptions that escape to the default handler.
 */
package cyou.joiplay.joiplay.hub

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.JoiHubActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress

/** A server that answers every request with a web page, not the API's JSON; the app's server addresses point to it. */
internal fun pageServer(): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    // Every path gets the same 200 HTML page, so any code that expects JSON must fail to parse it.
    createContext("/") { exchange ->
        val page = "<html><body>Service unavailable</body></html>".toByteArray()
        exchange.sendResponseHeaders(200, page.size.toLong())
        exchange.responseBody.use { it.write(page) }
    }
    start()
    // The port is the one picked for port 0, known only after start. Callers stop the server
    // themselves.
    System.setProperty("joiplay.server", "http://127.0.0.1:${address.port}")
}

/** Runs [block]; returns what it gave and the exceptions that reached the uncaught-exception handler, which ends the app on a device. */
internal fun <T> uncaught(block: () -> T): Pair<T, List<Throwable>> {
    val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // The handler only records exceptions and never rethrows, so a crash on a background thread is
    // reported instead of ending the run.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try {
        // The list is copied before the finally block restores the previous handler, so later
        // exceptions aren't included.
        return block() to crashes.toList()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class JoiHubVerifyTest {
    private lateinit var server: BackendServer

    @Before fun start() { server = BackendServer().start() }
    @After fun stop() = server.stop()

    /** Signs up on the hub page and returns the token of the verification link it gives. */
    private fun signUp(): String {
        val page = OkHttpClient().newCall(Request.Builder().url(server.address + "/app/register")
            .post(FormBody.Builder().add("email", "a@b.test").build()).build()).execute().body!!.string()
        // The token is the first run of hex digits and dashes after "token=" in the returned page.
        return Regex("token=([0-9a-f-]+)").find(page)!!.groupValues[1]
    }

    private fun verify(token: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://apphub.example/verify?action=verify&token=$token"))
        val activity = Robolectric.buildActivity(JoiHubActivity::class.java, intent).setup().get()
        val text = activity.findViewById<TextView>(R.id.joihub_info_text)
        // Polls up to 100 times, 50 ms apart (about five seconds), draining the main looper each
        // time, since the text changes only once the looper runs the update.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!text.text.startsWith("Verifying")) return text.text.toString()
            Thread.sleep(50)
        }
        return text.text.toString()
    }

    @Test fun issuedTokenVerifies() {
        val token = signUp()
        assertEquals("Account is verified.", verify(token))
        // The backend records the tokens it verified, so the set must hold exactly the issued one.
        assertEquals(setOf(token), server.verified)
    }

    @Test fun otherTokenFails() {
        signUp()
        assertEquals("Could not verify the account. Please try again later.", verify("not-issued"))
    }

    @Test fun pageInsteadOfAnAnswerFailsWithoutCrashing() {
        val page = pageServer()
        try {
            // The message and an empty crash list are compared as one pair, so a crash fails the
            // test even when the right text shows.
            assertEquals("Could not verify the account. Please try again later." to emptyList<Throwable>(), uncaught { verify("any") })
        } finally {
            page.stop(0)
        }
    }
}
