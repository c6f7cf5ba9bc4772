/*
 * Robolectric tests of the app's start path. Each test launches through startApp with a paused
 * main looper, so idle() decides when posted work runs. They cover the first-run intro and its
 * consent checks, the library screen and its toolbar switch to settings, remembering a denied
 * notification permission across a restart, and the about dialog. Writing intro.json with finished
 * true makes a start skip the intro.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.screens.idle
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
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.screens.latestDialog
import cyou.joiplay.joiplay.screens.restartProcessState
import cyou.joiplay.joiplay.screens.waitFor
import cyou.joiplay.joiplay.utilities.GameConstants
import cyou.joiplay.joiplay.utilities.getBoolean
import android.content.pm.PackageManager
import android.webkit.WebView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textview.MaterialTextView
import org.junit.Assert.assertNull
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
        // Next is found by position: the second child of the first LinearLayout in the content
        // view.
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
        // The privacy slide holds Next back the same way until its box is checked.
        assertTrue(intro.currentSlide is PrivacyPolicyFragment)
        intro.findViewById<CheckBox>(R.id.privacyCheckBox).isChecked = true
        next.performClick(); idle()
        // The storage slide is the last one: Done finishes the intro and opens the main screen.
        assertEquals(intro.getString(R.string.ok), next.text.toString())
        next.performClick(); idle()
        // Done saved the finished flag, the same one the other tests write into intro.json to skip
        // the intro.
        assertTrue(IntroLoader.load().finished)
        // nextStartedActivity shows that MainActivity was launched, and the intro finishes itself.
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun laterRunGoesStraightToTheLibraryAndTheToolbarSwitchesToSettings() {
        File(JoiPlay.configurationDir, "intro.json").writeText("""{"finished":true}""")
        val main = startApp() as MainActivity
        // With the intro done, the first screen is the library fragment under the app's name.
        assertTrue(main.getTopFragment(main.supportFragmentManager) is LauncherFragment)
        assertEquals(main.getString(R.string.appName), main.title.toString())

        shadowOf(main).clickMenuItem(R.id.actionbar_settings); idle()
        assertTrue(main.getTopFragment(main.supportFragmentManager) is SettingsFragment)
        assertEquals(main.getString(R.string.settings), main.title.toString())
        assertFalse(main.toolbar.menu.findItem(R.id.actionbar_settings).isVisible)

        // Home returns to the library and shows the settings item again.
        shadowOf(main).clickMenuItem(android.R.id.home); idle()
        assertTrue(main.getTopFragment(main.supportFragmentManager) is LauncherFragment)
        assertTrue(main.toolbar.menu.findItem(R.id.actionbar_settings).isVisible)
    }

    @Test
    fun aDeniedNotificationPermissionIsStoredAndNotAskedAgain() {
        File(JoiPlay.configurationDir, "intro.json").writeText("""{"finished":true}""")
        val main = startApp() as MainActivity
        // The request is made some time after the start, so the test polls for it.
        waitFor { shadowOf(main).lastRequestedPermission != null }
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions.toList())
        // The denial is delivered with the request's own code, as the system would deliver it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)); idle()
        // Denying stores hideNotificationPermissionDialog in the app section of the saved
        // settings.
        assertTrue(SettingsFactory.load().app.getBoolean("hideNotificationPermissionDialog", false))

        restartProcessState()
        // The second start must read that stored flag to skip the request.
        val again = startApp() as MainActivity
        // The banner comes after the start's notification check.
        waitFor { again.mainBannerAdLay.childCount > 0 }
        // Waiting for the banner first keeps this null check from passing only because the check
        // had not run yet.
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun aboutListsTheCreditsAndItsLicensesButtonShowsTheBundledPage() {
        File(JoiPlay.configurationDir, "intro.json").writeText("""{"finished":true}""")
        val main = startApp() as MainActivity
        shadowOf(main).clickMenuItem(R.id.actionbar_about); idle()
        // latestDialog() is the newest dialog; its custom view holds the about text.
        val about = latestDialog().getCustomView()
        // The credits appear joined by a comma and a space.
        assertTrue(about.findViewById<MaterialTextView>(R.id.aboutText).text.contains(GameConstants.CREDITS.joinToString(", ")))

        about.findViewById<Button>(R.id.aboutLicensesButton).performClick(); idle()
        val page = latestDialog().getCustomView().findViewById<WebView>(R.id.helpDialogWebview)
        // The page loads from the APK's assets; the next assert opens the same asset to check that
        // it holds license text.
        assertEquals("file:///android_asset/about/licenses.html", shadowOf(page).lastLoadedUrl)
        assertTrue(main.assets.open("about/licenses.html").reader().readText().contains("Apache License"))
    }
}
