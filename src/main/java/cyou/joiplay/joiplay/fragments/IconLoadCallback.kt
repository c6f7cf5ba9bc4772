package cyou.joiplay.joiplay.fragments

import android.widget.TextView
import coil.request.ImageRequest

class IconLoadCallback(private val fragment: LauncherFragment) : ImageRequest.Listener {
    override fun a(request: ImageRequest) {

    }


    /**
     * Clears the stored URL and the label so a failed icon is never reported as set.
     */
    override fun onError(request: ImageRequest, throwable: Throwable) {
        fragment.gameIcon = ""

        val textView: TextView = fragment.gameIconText

        textView.text = ""

    }

    override fun c(request: ImageRequest) {

    }

    /**
     * The label shows the icon name only after a successful load.
     */
    override fun onSuccess(request: ImageRequest, metadata: s1.h_2.a_2) {
        val textView: TextView = fragment.gameIconText

        textView.text = "icon.webp"
    }
}
