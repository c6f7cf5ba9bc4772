/*
 * Sets a PIN lock from MainActivity's settings and checks that it guards later starts. The enter
 * helper works the lock screen keypad. A long press on backspace clears the field, then the digits
 * are clicked, done is pressed and the looper is drained. The stored value is read straight from
 * the LockScreen shared preferences.
 */
package cyou.joiplay.joiplay.screens

import android.content.Context
import android.widget.Switch
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.fragments.LockScreenFragment
import cyou.joiplay.joiplay.fragments.SettingsFragment
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.getBoolean
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    @Before
    fun setUp() = freshConfig()

    /**
     * Maps each digit to its keypad button; getValue throws for any other character.
     */
    private val keys = mapOf('0' to R.id.lockscreen_input_button_0, '1' to R.id.lockscreen_input_button_1, '2' to R.id.lockscreen_input_button_2,
        '3' to R.id.lockscreen_input_button_3, '4' to R.id.lockscreen_input_button_4, '5' to R.id.lockscreen_input_button_5,
        '6' to R.id.lockscreen_input_button_6, '7' to R.id.lockscreen_input_button_7, '8' to R.id.lockscreen_input_button_8,
        '9' to R.id.lockscreen_input_button_9)

    /** Clears the field with a long press on backspace, types [pin] on the keypad and presses done. */
    private fun MainActivity.enter(pin: String) {
        val view = (top() as LockScreenFragment).requireView()
        view.findViewById<android.view.View>(R.id.lockscreen_input_button_back).performLongClick()
        pin.forEach { view.findViewById<android.view.View>(keys.getValue(it)).performClick() }
        view.findViewById<android.view.View>(R.id.lockscreen_input_button_done).performClick()
        idle()
    }

    private fun stored(a: MainActivity) = a.getSharedPreferences("LockScreen", Context.MODE_PRIVATE).getString("password", null)

    @Test
    fun pinSetInSettingsLocksEveryLaterStartAndOnlyThatPinUnlocks() {
        val a = startMain()
        assertTrue(a.top() is LauncherFragment)
        shadowOf(a).clickMenuItem(R.id.actionbar_settings)
        idle()
        val lockSwitch = (a.top() as SettingsFragment).lockSwitch
        // The switch is marked pressed, as a touch would leave it, before the click toggles it.
        lockSwitch.isPressed = true
        lockSwitch.performClick()
        idle()
        assertTrue(a.top() is LockScreenFragment)

        // Four digits are refused: the lock screen stays, nothing is stored and the
        // eight-character message is shown.
        a.enter("1234")
        assertTrue(a.top() is LockScreenFragment)
        assertNull(stored(a))
        assertTrue(a.screenText().contains(a.getString(R.string.password_must_contain_8_char)))

        // Eleven digits are typed, yet the stored value is the hash of 12345678, so only the first
        // eight are kept.
        a.enter("12345678901")
        assertTrue(a.top() is SettingsFragment)
        // The expected value is the raw SHA-256 bytes decoded as UTF-8 text, not hex, matching how
        // the value is stored.
        val hash = String(MessageDigest.getInstance("SHA-256").digest("12345678".toByteArray()), Charsets.UTF_8)
        assertEquals(hash, stored(a))
        assertTrue(SettingsFactory.load().app.getBoolean("lockscreen", false))

        // Drops the cached settings, so the second start reads the lock flag from disk and opens
        // on the lock screen.
        restartProcessState()
        val b = startMain()
        assertTrue(b.top() is LockScreenFragment)
        b.enter("87654321")
        assertTrue(b.top() is LockScreenFragment)
        assertTrue(b.screenText().contains(b.getString(R.string.password_is_wrong)))
        b.enter("12345678")
        assertTrue(b.top() is LauncherFragment)
    }
}
