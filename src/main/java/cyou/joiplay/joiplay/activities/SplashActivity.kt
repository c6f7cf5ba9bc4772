/*
 * Shows the splash screen while app data, settings, state and intro status load on an IO
 * coroutine, then opens the intro if it is missing or unfinished, else the main screen, carrying
 * any intent data URI along. New intents arriving meanwhile have their URI forwarded to
 * MainActivity.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.Intro
import cyou.joiplay.joiplay.models.IntroLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    var intro: Intro? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeManager.applyTheme(this, JoiPlay.settings.themeConfig)

        CoroutineScope(Dispatchers.IO).launch {
            // Load app data in the background before leaving the splash screen
            JoiPlay.appData
            JoiPlay.settings
            JoiPlay.appState
            intro = IntroLoader.load()
        }.invokeOnCompletion {
            if (intro == null || !intro!!.finished) {
                startActivity(Intent(this, IntroActivity::class.java))
            } else {
                val mainIntent = Intent(this, MainActivity::class.java)
                // Copying intent.data lets MainActivity act on the URI that launched the splash.
                if (intent.data != null) {
                    mainIntent.data = intent.data
                }
                startActivity(mainIntent)
            }
            // finish removes the splash from the back stack so back does not return to it.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            // Send the URI to MainActivity
            val activityIntent = Intent(this, MainActivity::class.java).apply {
                data = uri
            }
            startActivity(activityIntent)
        }
        super.onNewIntent(intent)
    }
}
