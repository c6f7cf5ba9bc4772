/*
 * Reflects how a game-icon load ended. A failure clears the fragment's stored icon URL and its
 * icon label, while a success sets the label to "icon.webp".
 */
package cyou.joiplay.joiplay.fragments

import coil.request.ImageRequest
import coil.request.ImageResult

class IconLoadCallback(private val fragment: LauncherFragment) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {

    }


    override fun onError(request: ImageRequest, throwable: Throwable) {
        fragment.gameIcon = ""

        fragment.gameIconText.text = ""

    }

    override fun onCancel(request: ImageRequest) {

    }

    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
        fragment.gameIconText.text = "icon.webp"
    }
}
