/*
 * Test-side helpers that start the real app under Robolectric and inspect it. startApp launches
 * the launcher activity, then follows each activity started within a settle() window, up to hops
 * times. settle lets simulated and real time pass, and viewTree prints a view hierarchy. The
 * AppHost test uses all three to record where a start ends up, and StartTest reuses startApp.
 */
package cyou.joiplay.joiplay.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * Starts the app in its host, the way a launcher would, prints the screen it stays on and saves a
 * screenshot. Left out of the plain test run (pom.xml); run it with
 * `mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.uri=<uri>]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AppHost {
    @Test
    fun start() {
        // Starts backend.BackendServer in this process unless the joiplay.server property is set.
        if (System.getProperty("joiplay.server") == null) backend.BackendServer().start()
        // An empty start.uri counts as none.
        val screen = startApp(System.getProperty("start.uri")?.takeIf { it.isNotEmpty() }?.let(Uri::parse))
        val decor = screen.window.decorView
        println("screen: ${screen.javaClass.name}")
        print(viewTree(decor))
        val png = File("target/screenshot.png")
        // The decor view must be laid out with a nonzero size, or createBitmap throws; NATIVE
        // graphics mode makes the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}

/**
 * The Application comes from the manifest (Robolectric creates it). Runs the androidx.startup
 * initializers, launches the manifest's launcher activity with [data], then follows the activities
 * each one starts, up to [hops] times, and returns the one that stays.
 */
fun startApp(data: Uri? = null, hops: Int = 5): Activity {
    val app = RuntimeEnvironment.getApplication()
    // Registering the startup provider under its androidx-startup authority runs the app's
    // initializers as a device start would.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(data)
    var activity: Activity? = null
    // 0..hops is inclusive: hops 5 allows up to six activities.
    for (hop in 0..hops) {
        val next = intent ?: break
        // An intent for another app (a system screen, a browser) leaves this app's screen in place.
        val cls = Class.forName(next.component?.className ?: break).asSubclass(Activity::class.java)
        // Earlier activities are left as they are; only the last one is returned.
        activity = Robolectric.buildActivity(cls, next).setup().get()
        intent = settle()
    }
    return activity!!
}

/** Lets the main looper and the background threads run until an activity is started, or ~3 s pass. */
private fun settle(): Intent? {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    repeat(60) {
        // Each round advances the looper by 100 ms of simulated time and sleeps 50 ms of real
        // time, so 60 rounds make 6 s simulated and 3 s real.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // nextStartedActivity removes the intent it returns, so each start is seen once.
        app.nextStartedActivity?.let { return it }
        Thread.sleep(50)
    }
    return null
}

/** One line per view: class, id name, text, visibility and screen bounds, indented by depth. */
fun viewTree(v: View, depth: Int = 0): String = buildString {
    // IDs with no resource entry, such as generated ones, print in hex.
    val id = if (v.id == View.NO_ID) "" else " #" + runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(Integer.toHexString(v.id))
    val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
    val shown = when (v.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
    val at = IntArray(2).also(v::getLocationOnScreen)
    append("  ".repeat(depth)).append("${v.javaClass.name}$id$text $shown [${at[0]},${at[1]}][${at[0] + v.width},${at[1] + v.height}]\n")
    if (v is ViewGroup) for (i in 0 until v.childCount) append(viewTree(v.getChildAt(i), depth + 1))
}
