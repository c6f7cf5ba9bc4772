/*
 * Shared steps for the screen tests: resetting the configuration and the cached state JoiPlay
 * keeps in static fields, starting MainActivity, and driving dialogs, popups, the file chooser and
 * system pickers. Other helpers wait on background work. Most helpers end by idling the main
 * looper, so posted work and shown dialogs are in place before the next call. freshConfig must run
 * before anything reads JoiPlay's folders. Any change to files the app caches should be followed
 * by restartProcessState, so the next start reads them again.
 */
package cyou.joiplay.joiplay.screens

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.models.GameMenuItem
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.startup.InitializationProvider
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.host.viewTree
import cyou.joiplay.joiplay.models.SettingsFactory
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import cyou.joiplay.joiplay.models.save
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Fresh configuration as on a first start past the intro (games.json from [games], if given). */
fun freshConfig(games: String? = null) {
    val app = RuntimeEnvironment.getApplication()
    // The androidx startup provider is set up under its usual authority before JoiPlay's folders
    // are used below.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    // Empties the configuration folder but keeps the folder itself. listFiles gives null if the
    // folder does not exist, and then nothing is deleted.
    JoiPlay.configurationDir.listFiles()?.forEach { it.deleteRecursively() }
    // Marks the intro as finished, so a start goes past it.
    File(JoiPlay.configurationDir, "intro.json").writeText("{\"finished\":true}")
    if (games != null) File(JoiPlay.configurationDir, "games.json").writeText(games)
    restartProcessState()
}

/** What a new process reads again from disk. */
fun restartProcessState() {
    JoiPlay.settings = SettingsFactory.load()
    // Clears the static loadedGameMap by reflection. The first null is the receiver, which is
    // allowed for a static field; the second null is the new value.
    JoiPlay::class.java.getDeclaredField("loadedGameMap").apply { isAccessible = true }.set(null, null)
    JoiPlay.isInitialized = false
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts MainActivity and waits for the storage permission dialog its start shows, so later dialogs come on top. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
    waitFor { org.robolectric.shadows.ShadowDialog.getShownDialogs().any { (it as com.afollestad.materialdialogs.MaterialDialog).text().contains(a.getString(cyou.joiplay.joiplay.R.string.storage_permission_required)) } }
}

fun MainActivity.top(): Fragment? = getTopFragment(supportFragmentManager)

fun MainActivity.screenText() = viewTree(window.decorView)

/** Runs the main looper until [check] holds (background work needs real time), at most [millis]. */
fun waitFor(millis: Long = 8000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    // runCatching turns a check that throws, such as one looking for a view that is not there yet,
    // into false. Between tries the thread sleeps 20 ms so background threads can move on.
    while (System.currentTimeMillis() < end && !runCatching(check).getOrDefault(false)) {
        Thread.sleep(20)
        idle()
    }
    idle()
    // After a timeout the check runs once more outside runCatching, so an exception from it
    // surfaces instead of a plain failed assertion.
    assertTrue(check())
}

/** Runs the main looper until [what] gives a value, at most 5 s. */
fun <T> await(what: () -> T?): T {
    // 200 rounds of a 25 ms sleep give the 5 s. The return inside let leaves await itself, which
    // works because repeat and let are inline.
    repeat(200) {
        idle()
        what()?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** A plain GET of [url], as a WebView asks its client for a resource. */
fun request(url: String) = object : android.webkit.WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The library holding [games], saved as games.json the way the app saves it. */
fun saveGames(vararg games: cyou.joiplay.commons.models.Game) {
    // associateBy keys the games by id, so of two games with one id the last one wins;
    // LinkedHashMap keeps the given order.
    cyou.joiplay.joiplay.models.GameMap(LinkedHashMap(games.associateBy { it.id })).save()
    restartProcessState()
}

/**
 * Reads only a field declared on the exact runtime class, not an inherited one. The cast to T is
 * unchecked, so a wrong type fails where the value is used.
 */
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.afollestad.materialdialogs.MaterialDialog

fun com.afollestad.materialdialogs.MaterialDialog.text() = cyou.joiplay.joiplay.host.viewTree(window!!.decorView)

fun com.afollestad.materialdialogs.MaterialDialog.press(which: com.afollestad.materialdialogs.WhichButton) {
    getActionButton(which).performClick()
    idle()
}

/** In the file/folder chooser dialog on top, goes up until [file] is listed and taps it. */
fun chooserTap(file: File) {
    val dialog = latestDialog()
    val list = dialog.getCustomView()
        .findViewById<androidx.recyclerview.widget.RecyclerView>(com.afollestad.materialdialogs.files.R.id.list)
    val adapter = list.adapter as com.afollestad.materialdialogs.files.FileChooserAdapter
    // A function rather than a value, so each call reads the field as it stands then.
    fun contents() = adapter.field<List<File>?>("contents")
    repeat(6) {
        // Waits for the adapter's listing job, so contents reflects the folder now shown.
        waitFor { adapter.field<kotlinx.coroutines.Job?>("listingJob")?.isCompleted == true }
        if (file in contents()!!) {
            // Entries listed before contents shift the position. For example, with itemCount 4 and
            // 3 contents, the file at index 2 sits at position 3.
            adapter.itemClicked(adapter.itemCount - contents()!!.size + contents()!!.indexOf(file))
            return idle()
        }
        // Position 0 is taken as the entry that goes up one folder.
        adapter.itemClicked(0)
        idle()
    }
}

/** Answers the system picker the app opened last with [uri]. */
fun android.app.Activity.pick(uri: android.net.Uri) {
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
    idle()
}

/** Gives or takes the app's all-files access (Android 11 and later), which decides how Add game picks a game. */
fun allFilesAccess(mode: Int) = RuntimeEnvironment.getApplication().let {
    org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
    // Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package to mode, such as
    // AppOpsManager.MODE_ALLOWED or MODE_IGNORED.
    shadowOf(it.getSystemService(android.app.AppOpsManager::class.java)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, it.applicationInfo.uid, it.packageName, mode)
}

/**
 * Searches depth-first over the children in order and returns the first view of cls, or null.
 */
fun ViewGroup.find(cls: Class<*>): View? = (0 until childCount).map(::getChildAt)
    .firstNotNullOfOrNull { if (cls.isInstance(it)) it else (it as? ViewGroup)?.find(cls) }

/** The library row at [position], once the launcher's list has laid it out. */
fun MainActivity.row(position: Int): View {
    // The cast fails unless the launcher is the top fragment.
    val rv = (top() as LauncherFragment).requireView().findViewById<RecyclerView>(R.id.gameListView)
    waitFor { rv.findViewHolderForAdapterPosition(position) != null }
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Starts the launcher with [game] (unless [a] already shows it), opens its "more" popup and picks the item titled [title]. */
fun openGameMenuItem(game: Game, title: Int, a: MainActivity = saveGames(game).let { startMain() }): MainActivity {
    a.row(0).findViewById<View>(R.id.game_more).performClick()
    idle()
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    // The popup's content is either the ListView itself or a group holding one.
    val list = popup as? ListView ?: (popup as ViewGroup).find(ListView::class.java) as ListView
    // first throws if no item has that title resource.
    val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as GameMenuItem).title == title }
    // getView supplies a row view, which performItemClick takes along with the position.
    list.performItemClick(list.adapter.getView(i, null, list), i, 0)
    idle()
    return a
}
