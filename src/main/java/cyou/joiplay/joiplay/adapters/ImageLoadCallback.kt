package cyou.joiplay.joiplay.adapters

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatImageView
import loadresult.LoadResult

/**
 * Serves as the load callback for one row's icon; it keeps the view and holder so a failed load
 * can hand both to the fallback.
 */
class ImageLoadCallback(
    val imageView: AppCompatImageView,
    val holder: GameListAdapter.GameViewHolder
) : coil.request.a_2.b_2 {
    // On a failed load, hand the icon over to the fallback on the main thread
    override fun b(request: coil.request.a_2, throwable: Throwable) {
        // Posting defers the fallback until the main looper runs it, even when the failure is
        // already reported on the main thread.
        Handler(Looper.getMainLooper()).post(
            IconLoadRunnable(
                imageView,
                holder
            )
        )
    }

    override fun a(request: coil.request.a_2) {}

    override fun c(request: coil.request.a_2) {}

    override fun d(request: coil.request.a_2, metadata: LoadResult.Metadata) {}
}
