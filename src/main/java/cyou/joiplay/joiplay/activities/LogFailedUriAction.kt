/*
 * Callback that only writes a debug log line when no Uri came back.
 */
package cyou.joiplay.joiplay.activities

import android.util.Log

class LogFailedUriAction : Function0<Unit> {
    override fun invoke() {
        Log.d("FileManager", "Failed to get uri")
    }
}
