/*
 * Reacts only to a failed Coil image load for a game icon. On failure it queues an
 * IconLoadRunnable for the image view and its holder on the main looper. Start, cancel and success
 * are ignored.
 */
package cyou.joiplay.joiplay.adapters

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatImageView
import coil.request.ImageRequest
import coil.request.ImageResult

class ImageLoadCallback(
    val imageView: AppCompatImageView,
    val holder: GameListAdapter.GameViewHolder
) : ImageRequest.Listener {
    // On a failed load, hand the icon over to the fallback on the main thread
    override fun onError(request: ImageRequest, throwable: Throwable) {
        // A new main-looper Handler is created for each failure, and the runnable is queued rather
        // than run inline.
        Handler(Looper.getMainLooper()).post(
            IconLoadRunnable(
                imageView,
                holder
            )
        )
    }

    override fun onStart(request: ImageRequest) {}

    override fun onCancel(request: ImageRequest) {}

    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {}
}
