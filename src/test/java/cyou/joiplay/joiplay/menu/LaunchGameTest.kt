/*
 * Tests that tapping a library row hands the game to the right player: an in-app activity for the
 * HTML-based types, an installed engine app for renpy, or an install prompt when that app is
 * missing. Each test saves its games, starts the launcher, and drains the intents fired during
 * startup, so nextStartedActivity afterwards returns only what the tap started. The started intent
 * carries the game and its settings as JSON strings, which the tests decode with
 * kotlinx.serialization and compare. ShortcutActivity is driven directly, with an id extra looked
 * up in JoiPlay.gameMap.
 */
package cyou.joiplay.joiplay.menu

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.afollestad.materialdialogs.WhichButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.activities.ShortcutActivity
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.screens.freshConfig
import cyou.joiplay.joiplay.screens.idle
import cyou.joiplay.joiplay.screens.latestDialog
import cyou.joiplay.joiplay.screens.press
import cyou.joiplay.joiplay.screens.row
import cyou.joiplay.joiplay.screens.saveGames
import cyou.joiplay.joiplay.screens.startMain
import cyou.joiplay.joiplay.screens.text
import cyou.joiplay.joiplay.utilities.EngineApps
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each launch starts where the user starts it: a tap on the game's row in the library. */
@RunWith(RobolectricTestRunner::class)
class LaunchGameTest {
  @get:Rule val tmp = TemporaryFolder()

  @Before
  fun setUp() = freshConfig()

  /**
   * Each type gets its own temporary folder, and both the title and the id embed the type.
   */
  private fun game(type: String) = Game("Test $type", "test-$type", tmp.newFolder(type).absolutePath, null, null, "1.0", type)

  /** The launcher with [games] in its library, nothing started yet. */
  private fun library(vararg games: Game): MainActivity {
    saveGames(*games)
    // Each nextStartedActivity call removes one queued intent, so the loop empties the queue of
    // anything startup launched.
    return startMain().also { a -> while (shadowOf(a).nextStartedActivity != null) Unit }
  }

  /**
   * Clicks the row, then idles so the launch it posts has run before the test checks.
   */
  private fun MainActivity.tap(position: Int) = row(position).performClick().also { idle() }

  @Test
  fun mvGameStartsHtmlPlayerWithGameAndItsOwnSettings() {
    val game = game("rpgmmv")
    // The game gets settings of its own with webgl off, saved per game, while the defaults keep
    // webgl on.
    val own = SettingsFactory.loadDefault().apply { html["webgl"] = cyou.joiplay.commons.models.PrimitiveData(null, null, false) }
    SettingsFactory.save(own, game)
    val activity = library(game)

    activity.tap(0)

    val started = shadowOf(activity).nextStartedActivity
    assertEquals("cyou.joiplay.joiplay.html.HTMLActivity", started.component!!.className)
    assertEquals(game, Json.decodeFromString<Game>(started.getStringExtra("game")!!))
    val settings = Json.decodeFromString<Settings>(started.getStringExtra("settings")!!)
    // webgl being false shows the intent carries the game's own settings instead of the defaults.
    assertEquals(false, settings.html["webgl"]!!.booleanValue)
  }

  @Test
  fun tyranoAndFlashGamesStartTheirPlayers() {
    val activity = library(game("tyrano"), game("flash"))
    // Rows follow the order the games were saved in: tyrano at 0 and flash at 1.
    activity.tap(0)
    assertEquals("cyou.joiplay.joiplay.html.TyranoActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    activity.tap(1)
    assertEquals("cyou.joiplay.joiplay.activities.RuffleActivity", shadowOf(activity).nextStartedActivity.component!!.className)
  }

  @Test
  fun renpyGameWithoutEngineAppShowsInstallPrompt() {
    val activity = library(game("renpy"))
    activity.tap(0)

    // No engine app is registered, so nothing starts. Instead, a dialog names the engine, and its
    // positive button opens the app's download page.
    assertNull(shadowOf(activity).nextStartedActivity)
    val dialog = latestDialog()
    assertTrue(dialog.text(), dialog.text().contains("Ren'Py"))
    dialog.press(WhichButton.POSITIVE)
    val download = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, download.action)
    assertEquals(EngineApps.forType("renpy")!!.downloadUrl, download.dataString)
  }

  @Test
  fun renpyGameWithEngineAppInstalledStartsIt() {
    val packageName = EngineApps.forType("renpy")!!.packageName
    val component = ComponentName(packageName, "$packageName.MainActivity")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    // An activity with a MAIN/LAUNCHER filter in the shadow package manager makes the engine app
    // look installed, so the tap starts it directly.
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val game = game("renpy")
    val activity = library(game)

    activity.tap(0)

    val started = shadowOf(activity).nextStartedActivity
    assertEquals(component, started.component)
    assertEquals(game, Json.decodeFromString<Game>(started.getStringExtra("game")!!))
    assertTrue(started.hasExtra("settings"))
  }

  @Test
  fun shortcutActivityStartsTheGameOfItsIdAndIgnoresUnknownIds() {
    val game = game("html")
    // The global map is set without saving to disk, and ShortcutActivity looks the id up there.
    JoiPlay.gameMap = GameMap(linkedMapOf(game.id to game))
    val context = RuntimeEnvironment.getApplication()

    val shortcut = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(context, ShortcutActivity::class.java).putExtra("id", game.id)).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    val started = shadowOf(shortcut).nextStartedActivity
    assertEquals("cyou.joiplay.joiplay.html.HTMLActivity", started.component!!.className)
    assertEquals(game, Json.decodeFromString<Game>(started.getStringExtra("game")!!))
    // The shortcut activity finishes once it has started the game.
    assertTrue(shortcut.isFinishing)

    val unknown = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(context, ShortcutActivity::class.java).putExtra("id", "nope")).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    // An unknown id starts nothing, but the activity still finishes.
    assertNull(shadowOf(unknown).nextStartedActivity)
    assertTrue(unknown.isFinishing)
  }
}
