package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.t2.idle
import android.widget.CheckBox
import android.widget.Button
import android.widget.LinearLayout
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.fragments.PrivacyPolicyFragment
import cyou.joiplay.joiplay.fragments.SettingsFragment
import cyou.joiplay.joiplay.fragments.TOSFragment
import cyou.joiplay.joiplay.host.startApp
import cyou.joiplay.joiplay.models.IntroLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StartTest {

    @Test
    fun firstRunShowsTheIntroAndDoneNeedsBothConsents() {
        val intro = startApp() as IntroActivity
        val next = (intro.window.decorView.findViewById<android.view.View>(android.R.id.content) as android.view.ViewGroup)
            .let { (it.getChildAt(0) as LinearLayout).getChildAt(1) as Button }
        // Four feature slides, then the terms: Next is refused until they are accepted.
        repeat(4) { next.performClick(); idle() }
        assertTrue(intro.currentSlide is TOSFragment)
        next.performClick(); idle()
        assertTrue(intro.currentSlide is TOSFragment)
        intro.findViewById<CheckBox>(R.id.tosCheckBox).isChecked = true
        next.performClick(); idle()
        assertTrue(intro.currentSlide is PrivacyPolicyFragment)
        next.performClick(); idle()
        assertTrue(intro.currentSlide is PrivacyPolicyFragment)
        intro.findViewById<CheckBox>(R.id.privacyCheckBox).isChecked = true
        next.performClick(); idle()
        // The storage slide is the last one: Done finishes the intro and opens the main screen.
        assertEquals(intro.getString(R.string.ok), next.text.toString())
        next.performClick(); idle()
        assertTrue(IntroLoader.load().finished)
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun laterRunGoesStraightToTheLibraryAndTheToolbarSwitchesToSettings() {
        File(JoiPlay.configurationDir, "intro.json").writeText("""{"finished":true}""")
        val main = startApp() as MainActivity
        assertTrue(main.getTopFragment(main.supportFragmentManager) is LauncherFragment)
        assertEquals(main.getString(R.string.appName), main.title.toString())

        shadowOf(main).clickMenuItem(R.id.actionbar_settings); idle()
        assertTrue(main.getTopFragment(main.supportFragmentManager) is SettingsFragment)
        assertEquals(main.getString(R.string.settings), main.title.toString())
        assertFalse(main.toolbar.menu.findItem(R.id.actionbar_settings).isVisible)

        shadowOf(main).clickMenuItem(android.R.id.home); idle()
        assertTrue(main.getTopFragment(main.supportFragmentManager) is LauncherFragment)
        assertTrue(main.toolbar.menu.findItem(R.id.actionbar_settings).isVisible)
    }
}
