/*
 * Listens to a Coil icon load, and only failure has an effect: an error blanks the icon of the
 * fragment's current game entry to an empty string.
 */
package cyou.joiplay.joiplay.fragments

import coil.request.ImageRequest
import coil.request.ImageResult

class ImageRequestListener(
    private val fragment: LauncherFragment
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {}
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, throwable: Throwable) {
        fragment.gameEntry.icon = ""
    }
}
