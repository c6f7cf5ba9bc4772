package cyou.joiplay.joiplay.utilities

import android.app.Activity
import android.content.Context
import cyou.joiplay.joiplay.hub.HubActivity
import java.text.DecimalFormat

class ActivityUtils(hubActivity: HubActivity) {
    val activity: Activity = hubActivity
    val context: Context = hubActivity

    companion object {
        fun formatSize(sizeInBytes: Long): String = formatFileSize(sizeInBytes)

        /**
         * Picks the largest 1024-based unit not above the size. For example, 1536 gives log1024 of
         * about 1.05, so unit 1, and the result is "1.5 kB". Zero or negative input returns "0"
         * with no unit. DecimalFormat follows the default locale's separators.
         */
        fun formatFileSize(sizeInBytes: Long): String {
            if (sizeInBytes <= 0) return "0"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            val digitGroups = (Math.log10(sizeInBytes.toDouble()) / Math.log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(sizeInBytes / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
        }
    }
}
