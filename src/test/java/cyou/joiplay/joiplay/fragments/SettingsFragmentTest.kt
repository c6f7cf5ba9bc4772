/*
 * Robolectric tests of SettingsFragment that change controls, save, and read the settings back
 * through SettingsFactory. Saving runs in the background, so checks on the file poll with waitFor
 * before asserting. setUp deletes settings.json and resets JoiPlay.settings to the defaults, so
 * each test starts from the same values. open() builds a new activity and fragment that read
 * JoiPlay.settings, and choose() drives the list dialog a button opens.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Looper
import android.view.KeyEvent
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.GameConstants
import cyou.joiplay.joiplay.utilities.GamepadConstants
import cyou.joiplay.joiplay.utilities.getBoolean
import cyou.joiplay.joiplay.utilities.getInt
import cyou.joiplay.joiplay.utilities.getString
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsFragmentTest {
    /**
     * A getter, so the path is built from configurationDir on each use.
     */
    private val globalFile get() = File(JoiPlay.configurationDir, "settings.json")

    @Before
    fun setUp() {
        globalFile.delete()
        JoiPlay.settings = SettingsFactory.loadDefault()
    }

    private fun open(): SettingsFragment {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // Set before setup so the views inflate under the app's theme.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        val fragment = SettingsFragment()
        // commitNow attaches the fragment at once; idling the looper then runs the work posted
        // while it started.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /** Clicks the button, then the row at index of the list dialog it opens. */
    private fun choose(button: Button, index: Int) {
        button.performClick()
        val adapter = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView().adapter!!
        // The row-click method is internal to the dialog library, so its JVM name carries the
        // $core module suffix and is reached by reflection; calling it acts like tapping the row.
        adapter.javaClass.getMethod("itemClicked\$core", Int::class.javaPrimitiveType).invoke(adapter, index)
    }

    private fun waitFor(check: () -> Boolean) = cyou.joiplay.joiplay.screens.waitFor(20000, check)

    /**
     * What is on disk, as opposed to the in-memory JoiPlay.settings.
     */
    private fun stored() = SettingsFactory.load()

    /**
     * KEYCODE_Q becomes "Q", the text a binding button shows.
     */
    private fun label(keyCode: Int) = KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")

    @Test
    fun switchesAndChoicesOfEverySectionSurviveARestart() {
        val fragment = open()
        fragment.cheatsSwitch.isChecked = false
        fragment.autosaveSwitch.isChecked = true
        fragment.webglSwitch.isChecked = false
        fragment.ruby18Switch.isChecked = false
        fragment.pokefixSwitch.isChecked = false
        fragment.diagonalMovementSwitch.isChecked = true
        // Row 1 of the timeout list is stored as 5 and shown as "5 Minutes"; quality row 0 is
        // stored as "low" and shown as "Low".
        choose(fragment.screenTimeoutButton, 1)
        choose(fragment.windowSizeButton, GameConstants.RESOLUTIONS.indexOf("1280x720"))
        choose(fragment.ruffleQualityButton, 0)
        choose(fragment.btnOpButton, GamepadConstants.opacities.indexOf("80"))
        fragment.requireView().findViewById<android.view.View>(R.id.saveBtn).performClick()

        // Polls until values from several sections are on disk, then checks the remaining ones
        // once.
        waitFor {
            val s = stored()
            !s.app.getBoolean("cheats", true) && s.rpg.getString("windowSize", "") == "1280x720" &&
                s.ruffle.getString("quality", "") == "low" && s.gamepad.getInt("btnOpacity", 0) == 80 &&
                s.app.getInt("screenTimeout", 0) == 5
        }
        val s = stored()
        assertTrue(s.renpy.getBoolean("renpy_autosave", false))
        assertFalse(s.html.getBoolean("webgl", true))
        assertFalse(s.rpg.getBoolean("useRuby18", true))
        assertFalse(s.essentials.getBoolean("pokefix", true))
        assertTrue(s.gamepad.getBoolean("diagonalMovement", false))

        // A new start reads the file again
        JoiPlay.settings = SettingsFactory.load()
        // The second fragment reads the reloaded settings, so each control must show the saved
        // value.
        val again = open()
        assertFalse(again.cheatsSwitch.isChecked)
        assertTrue(again.autosaveSwitch.isChecked)
        assertFalse(again.webglSwitch.isChecked)
        assertFalse(again.ruby18Switch.isChecked)
        assertFalse(again.pokefixSwitch.isChecked)
        assertTrue(again.diagonalMovementSwitch.isChecked)
        assertEquals("1280x720", again.windowSizeButton.text.toString())
        assertEquals("Low", again.ruffleQualityButton.text.toString())
        assertEquals("80", again.btnOpButton.text.toString())
        assertEquals("5 Minutes", again.screenTimeoutButton.text.toString())
    }

    @Test
    fun perGameSaveGoesToTheGameFileOnly() {
        val folder = Files.createTempDirectory("game").toFile()
        val game = Game(title = "Test Game", id = "game1", folder = folder.absolutePath, type = "rpgmvxace")
        // Only this game is in gameMap.
        JoiPlay.gameMap = GameMap(mutableMapOf(game.id to game))
        // Gives the game's own file a windowSize unlike the global default of 640x480.
        SettingsFactory.save(SettingsFactory.loadDefault().apply { rpg["windowSize"] = PrimitiveData(null, "800x600", null) }, game)
        val fragment = open()
        val dropdown = fragment.requireView().findViewById<com.google.android.material.textfield.TextInputLayout>(
            R.id.perGameSelectionSpinner).editText as AutoCompleteTextView
        // Calls the listener directly with position 1, which selects the game.
        dropdown.onItemClickListener.onItemClick(null, null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(game, fragment.game)
        // The controls now show the values from the game's file.
        assertEquals("800x600", fragment.windowSizeButton.text.toString())

        fragment.smoothScalingSwitch.isChecked = false
        fragment.requireView().findViewById<android.view.View>(R.id.saveBtn).performClick()
        // While a game is selected, the Save button writes to that game's file.
        waitFor { !SettingsFactory.load(game)!!.rpg.getBoolean("smoothScaling", true) }

        // A list choice goes to the game's file too, keeping what was saved there
        choose(fragment.windowSizeButton, GameConstants.RESOLUTIONS.indexOf("1024x768"))
        waitFor { SettingsFactory.load(game)!!.rpg.getString("windowSize", "") == "1024x768" }
        assertFalse(SettingsFactory.load(game)!!.rpg.getBoolean("smoothScaling", true))
        // Nothing reached the global file or the global in-memory values, which still hold the
        // defaults.
        assertFalse(globalFile.exists())
        assertTrue(JoiPlay.settings.rpg.getBoolean("smoothScaling", false))
        assertEquals("640x480", JoiPlay.settings.rpg.getString("windowSize", ""))
    }

    @Test
    fun keyBindingIsSavedAsKeyCodeAndShown() {
        val fragment = open()
        // Picks the row labelled Q in the binding list. The button shows the label, and
        // JoiPlay.settings holds the key code at once, before any save.
        choose(fragment.xKeyCodeButton, GamepadConstants.keyCodes.indexOf("Q"))
        assertEquals(label(KeyEvent.KEYCODE_Q), fragment.xKeyCodeButton.text.toString())
        assertEquals(KeyEvent.KEYCODE_Q, JoiPlay.settings.gamepad.getInt("xKeyCode", 0))

        // The first entry of the list is a valid choice too
        choose(fragment.zKeyCodeButton, 0)
        assertEquals("A", fragment.zKeyCodeButton.text.toString())
        // The z choice reaches the disk, and the earlier x choice is saved along with it.
        waitFor { stored().gamepad.getInt("zKeyCode", 0) == KeyEvent.KEYCODE_A }
        assertEquals(KeyEvent.KEYCODE_Q, stored().gamepad.getInt("xKeyCode", 0))
    }

    @Test
    fun resetBringsTheDefaultsBack() {
        val fragment = open()
        fragment.cheatsSwitch.isChecked = false
        fragment.requireView().findViewById<android.view.View>(R.id.saveBtn).performClick()
        // Makes sure a non-default value is on disk before resetting.
        waitFor { !stored().app.getBoolean("cheats", true) }

        fragment.requireView().findViewById<Button>(R.id.resetSettingsButton).performClick()
        // Reset writes the defaults to disk and updates the switches on screen.
        waitFor { stored().app.getBoolean("cheats", false) && fragment.cheatsSwitch.isChecked }
        // The whole gamepad section must equal the defaults, not just the key that changed.
        assertEquals(SettingsFactory.loadDefault().gamepad, stored().gamepad)
    }

    @Test
    fun themeChoiceIsSavedIntoThemeConfig() {
        val fragment = open()
        // Row 4 of the theme list is stored as "night" in themeConfig rather than in a section
        // map.
        choose(fragment.themeButton, 4)
        waitFor { stored().themeConfig?.theme == "night" }
    }
}
