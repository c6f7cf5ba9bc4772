package cyou.joiplay.joiplay.menu

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.actions.getActionButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.ShortcutActivity
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.EngineApps
import cyou.joiplay.joiplay.utilities.LauncherUtils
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LaunchGameTest {
  @get:Rule val tmp = TemporaryFolder()

  @Before
  fun setUp() {
    JoiPlay.appContext = RuntimeEnvironment.getApplication()
    JoiPlay.settings = SettingsFactory.loadDefault()
  }

  private fun activity(): AppCompatActivity {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    controller.get().setTheme(R.style.AppTheme)
    return controller.setup().get()
  }

  private fun game(type: String) = Game("Test", "test-$type", tmp.newFolder(type).absolutePath, null, null, "1.0", type)

  @Test
  fun mvGameStartsHtmlPlayerWithGameAndItsOwnSettings() {
    val activity = activity()
    val game = game("rpgmmv")
    val own = SettingsFactory.loadDefault().apply { html["webgl"] = cyou.joiplay.commons.models.PrimitiveData(null, null, false) }
    SettingsFactory.save(own, game)

    LauncherUtils.launchGame(activity, game)

    val started = shadowOf(activity).nextStartedActivity
    assertEquals("cyou.joiplay.joiplay.html.HTMLActivity", started.component!!.className)
    assertEquals(game, Json.decodeFromString<Game>(started.getStringExtra("game")!!))
    val settings = Json.decodeFromString<Settings>(started.getStringExtra("settings")!!)
    assertEquals(false, settings.html["webgl"]!!.booleanValue)
  }

  @Test
  fun tyranoAndFlashGamesStartTheirPlayers() {
    val activity = activity()
    LauncherUtils.launchGame(activity, game("tyrano"))
    assertEquals("cyou.joiplay.joiplay.html.TyranoActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    LauncherUtils.launchGame(activity, game("flash"))
    assertEquals("cyou.joiplay.joiplay.activities.RuffleActivity", shadowOf(activity).nextStartedActivity.component!!.className)
  }

  @Test
  fun renpyGameWithoutEngineAppShowsInstallPrompt() {
    val activity = activity()
    LauncherUtils.launchGame(activity, game("renpy"))
    shadowOf(Looper.getMainLooper()).idle()

    assertNull(shadowOf(activity).nextStartedActivity)
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    val message = dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()
    assertTrue(message, message.contains("Ren'Py"))
    dialog.getActionButton(com.afollestad.materialdialogs.WhichButton.POSITIVE).performClick()
    val download = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, download.action)
    assertEquals(EngineApps.forType("renpy")!!.downloadUrl, download.dataString)
  }

  @Test
  fun renpyGameWithEngineAppInstalledStartsIt() {
    val activity = activity()
    val packageName = EngineApps.forType("renpy")!!.packageName
    val component = ComponentName(packageName, "$packageName.MainActivity")
    val packageManager = shadowOf(activity.packageManager)
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val game = game("renpy")

    LauncherUtils.launchGame(activity, game)

    val started = shadowOf(activity).nextStartedActivity
    assertEquals(component, started.component)
    assertEquals(game, Json.decodeFromString<Game>(started.getStringExtra("game")!!))
    assertTrue(started.hasExtra("settings"))
  }

  @Test
  fun shortcutActivityStartsTheGameOfItsIdAndIgnoresUnknownIds() {
    val game = game("html")
    JoiPlay.gameMap = GameMap(linkedMapOf(game.id to game))
    val context = RuntimeEnvironment.getApplication()

    val shortcut = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(context, ShortcutActivity::class.java).putExtra("id", game.id)).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    val started = shadowOf(shortcut).nextStartedActivity
    assertEquals("cyou.joiplay.joiplay.html.HTMLActivity", started.component!!.className)
    assertEquals(game, Json.decodeFromString<Game>(started.getStringExtra("game")!!))
    assertTrue(shortcut.isFinishing)

    val unknown = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(context, ShortcutActivity::class.java).putExtra("id", "nope")).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shadowOf(unknown).nextStartedActivity)
    assertTrue(unknown.isFinishing)
  }
}
