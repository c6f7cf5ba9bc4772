package cyou.joiplay.joiplay.t2

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.startup.InitializationProvider
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.host.viewTree
import cyou.joiplay.joiplay.models.SettingsFactory
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Fresh configuration as on a first start past the intro (games.json from [games], if given). */
fun freshConfig(games: String? = null) {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    JoiPlay.configurationDir.listFiles()?.forEach { it.deleteRecursively() }
    File(JoiPlay.configurationDir, "intro.json").writeText("{\"finished\":true}")
    if (games != null) File(JoiPlay.configurationDir, "games.json").writeText(games)
    restartProcessState()
}

/** What a new process reads again from disk. */
fun restartProcessState() {
    JoiPlay.settings = SettingsFactory.load()
    JoiPlay::class.java.getDeclaredField("loadedGameMap").apply { isAccessible = true }.set(null, null)
    JoiPlay.isInitialized = false
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

fun MainActivity.top(): Fragment? = getTopFragment(supportFragmentManager)

fun MainActivity.screenText() = viewTree(window.decorView)

/** Runs the main looper until [check] holds (background work needs real time), at most 8 s. */
fun waitFor(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    while (System.currentTimeMillis() < end && !runCatching(check).getOrDefault(false)) {
        Thread.sleep(20)
        idle()
    }
    assertTrue(check())
}
