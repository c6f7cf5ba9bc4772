/*
 * Robolectric tests of the launcher's game library. Each test writes games.json and the intro flag
 * through startLibrary, starts MainActivity on them, and reads the RecyclerView's rows after
 * forcing a layout. Filtering and sorting go through the action-bar menu and the MaterialDialogs
 * it opens, with latest() picking whichever dialog was shown last. Work the app finishes in the
 * background, such as a refresh or a settings save, is awaited with waitFor, and savedGames polls
 * games.json until a complete write passes its check. Game folders are real directories under
 * filesDir, so deleting one is what a refresh sees.
 */
package cyou.joiplay.joiplay.library

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.checkItems
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.GameMapLoader
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.screens.row
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity on a games.json the test writes, the way the app starts after its intro. */
fun startLibrary(vararg games: Game): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    File(app.filesDir, "configuration").mkdirs()
    // With finished set to true, the activity opens straight on the library instead of the intro;
    // the configuration folder made just above must already exist, or writeText throws.
    File(app.filesDir, "configuration/intro.json").writeText("""{"finished":true}""")
    // associateBy keys the games by id, so two games sharing an id collapse to the last one. The
    // map is written to games.json and read back, so JoiPlay.gameMap holds exactly what a fresh
    // launch would load.
    GameMap(games.associateBy { it.id }.toMutableMap()).save()
    JoiPlay.gameMap = GameMapLoader.load()
    // Robolectric starts no content providers by itself, so the androidx startup provider is set
    // up by hand before the activity, and its initializers run as they would on a device.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    // setup() takes the activity through create, start and resume; idling the main looper
    // afterwards runs whatever startup posted before the test looks at views.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

fun libraryGame(title: String, type: String, date: Long = 0): Game {
    // A real folder per title under filesDir/games, so a refresh finds it present until a test
    // deletes it; mkdirs does nothing harmful when an earlier test already made it.
    val folder = File(RuntimeEnvironment.getApplication().filesDir, "games/$title").apply { mkdirs() }
    // date feeds the date sort; in this file Alpha is 3, Beta 1 and Gamma 2.
    return Game(title, "id-$title", folder.path, "Game.exe", null, "1.0", type, date = date)
}

fun MainActivity.launcher() = getTopFragment(supportFragmentManager) as LauncherFragment

/** Titles the library list shows, in order. */
fun MainActivity.shownTitles(): List<String> {
    // A RecyclerView creates rows only during layout, so the list is measured and laid out at a
    // fixed 320 by 2000 first. Only rows that fit in that height become children and are counted,
    // in adapter order.
    val list = findViewById<RecyclerView>(R.id.gameListView)
    list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 320, 2000)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.game_title).text.toString() }
}

/**
 * Every wait in this file passes 5000 as the limit to the shared screens helper.
 */
fun waitFor(check: () -> Boolean) = cyou.joiplay.joiplay.screens.waitFor(5000, check)

/** The games in games.json once [check] holds for them: a background save rewrites the whole file, and a half-written one loads empty. */
fun savedGames(check: (List<Game>) -> Boolean = { it.isNotEmpty() }): List<Game> {
    var games: List<Game>? = null
    // Once games is set, the first clause ends the wait at once. Until then, each round loads
    // games.json afresh and keeps the list only if check passes, storing it through the assignment
    // inside also.
    waitFor { games != null || GameMapLoader.load().map.values.toList().takeIf(check).also { games = it } != null }
    // The !! relies on waitFor having returned after the condition held, which is the moment games
    // was set.
    return games!!
}

/** Where downloaded archives and packages are put before they are imported. */
val downloads: File get() = File(RuntimeEnvironment.getApplication().cacheDir, "downloads").apply { mkdirs() }

/** The folder imported games are unpacked into. */
val gamesDir: File get() = File(Environment.getExternalStorageDirectory(), "JoiPlay/games")

/** A zip of [entries], each a name and its text. */
fun zipBytes(vararg entries: Pair<String, String>) = java.io.ByteArrayOutputStream().also { out ->
    java.util.zip.ZipOutputStream(out).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(java.util.zip.ZipEntry(name)); zip.write(text.toByteArray()) } }
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LibraryTest {
    // JUnit makes a new instance for every test, so these three games and their folders are
    // created afresh each time.
    private val alpha = libraryGame("Alpha", "rpgmmv", 3)
    private val beta = libraryGame("Beta", "renpy", 1)
    private val gamma = libraryGame("Gamma", "html", 2)

    // A dialog opened from inside another becomes the latest one, so within filter this returns
    // the type or sort picker instead of the filter dialog.
    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun listShowsGamesOfGamesJsonAndEmptyLibraryShowsEmptyText() {
        val activity = startLibrary(alpha, beta, gamma)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), activity.shownTitles())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)

        // Starting again with no games rewrites games.json as an empty map; the second activity
        // must show no rows and make the empty view visible.
        val empty = startLibrary()
        assertEquals(emptyList<String>(), empty.shownTitles())
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun filterDialogSearchesByTitleFiltersByTypeAndSorts() {
        val activity = startLibrary(alpha, beta, gamma)
        // Each pass reopens the filter dialog from the menu and lets setUp change its controls. It
        // then submits with the filter button and idles the looper, so the list is updated before
        // shownTitles reads it.
        fun filter(setUp: (View) -> Unit) {
            shadowOf(activity).clickMenuItem(R.id.actionbar_filter)
            val dialog = latest()
            val view = dialog.view
            setUp(view)
            view.findViewById<View>(R.id.dialog_filter_filter_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // "gama" is not a substring of "Gamma", yet Gamma must be the only match, so the search
        // has to tolerate the misspelling while still leaving out Alpha and Beta.
        filter { it.findViewById<TextInputLayout>(R.id.dialog_filter_search_textinput).editText!!.setText("gama") }
        assertEquals(listOf("Gamma"), activity.shownTitles())

        filter { view ->
            view.findViewById<View>(R.id.dialog_filter_type_button).performClick()
            latest().checkItems(intArrayOf(0, 4))
            latest().getActionButton(WhichButton.POSITIVE).performClick()
            // The type button's text must report how many types are checked, here 2.
            assertEquals("2 selected", view.findViewById<TextView>(R.id.dialog_filter_type_button).text.toString())
        }
        // Only the rpgmmv and renpy games remain, and the earlier "gama" search no longer narrows
        // the list once the dialog is submitted again.
        assertEquals(listOf("Alpha", "Beta"), activity.shownTitles())

        filter { view ->
            view.findViewById<View>(R.id.dialog_filter_type_button).performClick()
            // The negative button on the type picker clears the type filter, since all three games
            // show again below.
            latest().getActionButton(WhichButton.NEGATIVE).performClick()
            view.findViewById<View>(R.id.dialog_filter_sorting_button).performClick()
            latest().checkItem(1)
            latest().getActionButton(WhichButton.POSITIVE).performClick()
        }
        // Sort entry 1 gives Gamma, Beta, Alpha: the titles in reverse alphabetical order.
        assertEquals(listOf("Gamma", "Beta", "Alpha"), activity.shownTitles())
        filter { view ->
            view.findViewById<View>(R.id.dialog_filter_sorting_button).performClick()
            latest().checkItem(3)
            latest().getActionButton(WhichButton.POSITIVE).performClick()
        }
        // Sort entry 3 gives Beta (date 1), Gamma (2), Alpha (3), which is ascending by date.
        assertEquals(listOf("Beta", "Gamma", "Alpha"), activity.shownTitles())
    }

    @Test
    fun refreshDropsGameWhoseFolderWasDeleted() {
        val activity = startLibrary(alpha, beta, gamma)
        // Beta's entry is still in games.json here; only its folder is gone, which is what the
        // refresh has to detect.
        File(beta.folder).deleteRecursively()
        shadowOf(activity).clickMenuItem(R.id.invalidate_games)
        // The refresh completes in the background, so the list is polled instead of read once. The
        // file is then awaited at size 2, because its save may land after the list has updated.
        waitFor { activity.shownTitles() == listOf("Alpha", "Gamma") }
        assertEquals(listOf("Alpha", "Gamma"), savedGames { it.size == 2 }.map { it.title })
    }

    @Test
    fun layoutChangeIsSavedAndSurvivesRestart() {
        val activity = startLibrary(alpha, beta)
        // Choosing the list layout must switch the RecyclerView to a LinearLayoutManager at once,
        // while the settings write is awaited on disk.
        shadowOf(activity).clickMenuItem(R.id.layout_list)
        val list = activity.findViewById<RecyclerView>(R.id.gameListView)
        assertEquals(LinearLayoutManager::class.java, list.layoutManager!!.javaClass)
        waitFor { SettingsFactory.load().app["layoutMode"]?.stringValue == "List" }

        // Settings are reloaded from disk into the global before restarting, so the second
        // activity can show a list layout only if layoutMode was really saved.
        JoiPlay.settings = SettingsFactory.load()
        val restarted = startLibrary(alpha, beta)
        assertEquals(LinearLayoutManager::class.java, restarted.findViewById<RecyclerView>(R.id.gameListView).layoutManager!!.javaClass)
        assertEquals(listOf("Alpha", "Beta"), restarted.shownTitles())
    }

    @Test
    fun rowOfGameWithoutIconShowsThePlaceholderIcon() {
        val icon = startLibrary(alpha).row(0).findViewById<android.widget.ImageView>(R.id.game_icon)
        // The icon is set asynchronously, so the wait passes only once a bitmap drawable arrives
        // for this game, which has no icon of its own.
        waitFor { icon.drawable is android.graphics.drawable.BitmapDrawable }
    }
}
