package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.os.Bundle
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.LauncherUtils
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShortcutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val gameId = intent.getStringExtra("id")

        // Nothing is launched if the id is blank or missing, or if it is not in the game map.
        if (!gameId.isNullOrBlank()) {
            val game = JoiPlay.getGameMap().map[gameId]

            if (game != null) {
                // The launch runs on the main thread in its own scope. This screen closes once the
                // launch starts an activity (startActivity below), so a dialog the launch shows
                // here stays up until then.
                CoroutineScope(Dispatchers.Main).launch {
                    LauncherUtils.launchGame(this@ShortcutActivity, game)
                }
                return
            }
        }

        finish()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        finish()
    }
}
