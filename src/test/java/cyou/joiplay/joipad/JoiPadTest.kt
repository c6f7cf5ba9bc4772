/*
 * Robolectric tests of the on-screen pad JoiPad attached to a plain activity. They check that
 * touch and controller input turn into key presses through the bindings, that the hide, show,
 * sound and layout buttons change the views, and that ScreenTimeout closes an idle game. setUp
 * builds a new pad for each test, rebinds a to SPACE, and records every press, release and toggle,
 * so assertions compare the recorded lists.
 */
package cyou.joiplay.joipad

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.R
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
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JoiPadTest {
    private val sent = mutableListOf<String>()
    private val toggles = mutableListOf<Boolean>()
    private lateinit var activity: Activity
    private lateinit var root: FrameLayout
    private lateinit var pad: JoiPad

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(activity)
        activity.setContentView(root)
        pad = JoiPad().apply {
            // Rebound before setupGame and attach, so every check below expects SPACE for the a
            // button.
            launchSettings.keyCodes["a"] = KeyEvent.KEYCODE_SPACE
            setupGame(Game("t", "t", "/tmp", type = "rpgmmv"))
            pressHandler = object : JoiPad.KeyPressListener { override fun onKeyPress(keyCode: Int) { sent.add("down $keyCode") } }
            releaseHandler = object : JoiPad.KeyReleaseListener { override fun onKeyRelease(keyCode: Int) { sent.add("up $keyCode") } }
            eventHandler = object : JoiPad.ToggleListener { override fun onToggle(isChecked: Boolean) { toggles.add(isChecked) } }
            attach(this@JoiPadTest.activity, root)
        }
    }

    /**
     * Builds one event and sends it straight to the view, without going through the window.
     */
    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    @Test
    fun padButtonSendsItsConfiguredKeyDownThenUp() {
        val buttons = root.findViewById<LinearLayout>(R.id.joipadButtons)
        // Button rows are LinearLayouts inside joipadButtons; A is the first button of the first
        // row.
        val a = (buttons.getChildAt(0) as LinearLayout).getChildAt(0) as Button
        assertEquals("A", a.text.toString())
        touch(a, MotionEvent.ACTION_DOWN)
        touch(a, MotionEvent.ACTION_UP)
        assertEquals(listOf("down ${KeyEvent.KEYCODE_SPACE}", "up ${KeyEvent.KEYCODE_SPACE}"), sent)
    }

    @Test
    fun controllerButtonGoesThroughTheBindingAndKeyboardKeysPass() {
        // true means the pad consumed the event; BUTTON_A goes through the a binding and sends
        // SPACE.
        assertTrue(pad.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
        assertTrue(pad.handleKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)))
        // false leaves ENTER to the activity, and nothing is recorded for it, so sent holds only
        // the two A events.
        assertFalse(pad.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
        assertEquals(listOf("down ${KeyEvent.KEYCODE_SPACE}", "up ${KeyEvent.KEYCODE_SPACE}"), sent)
    }

    @Test
    fun hideShowsOnlyTheShowButtonAndSoundTogglesMute() {
        root.findViewById<View>(R.id.joipadHide).performClick()
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.joipadPad).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.joipadShowLay).visibility)
        root.findViewById<View>(R.id.joipadShow).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.joipadPad).visibility)

        root.findViewById<View>(R.id.joipadSound).performClick()
        root.findViewById<View>(R.id.joipadSound).performClick()
        assertEquals(listOf(false, true), toggles)
    }

    @Test
    fun layoutButtonExpandsToAllButtons() {
        val buttons = root.findViewById<LinearLayout>(R.id.joipadButtons)
        root.findViewById<View>(R.id.joipadLayout).performClick()
        assertTrue(pad.expanded)
        // Collapsed, the pad shows one row; expanded, four.
        assertEquals(4, buttons.childCount)
        root.findViewById<View>(R.id.joipadLayout).performClick()
        assertEquals(1, buttons.childCount)
    }

    @Test
    fun idleTimerClosesTheGameUnlessTouched() {
        val timeout = ScreenTimeout(activity, 1)
        // The pad reports touches to the timeout through touchTracker.
        pad.touchTracker = timeout
        // Moves only the simulated clock; the touch that follows restarts the idle count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        touch(root.findViewById(R.id.joipadRun), MotionEvent.ACTION_DOWN)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        // Real time lets the timer fire, and idling the main looper runs what it posted; 50 s
        // after the touch the activity must still be open.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // Now 70 s have passed since the touch; the loop waits up to 30 × 100 ms of real time for
        // the finish.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        var waited = 0
        while (!activity.isFinishing && waited < 30) {
            Thread.sleep(100); waited++
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
        // Stops the timer so it does not outlive the test.
        timeout.timer?.cancel()
    }
}
