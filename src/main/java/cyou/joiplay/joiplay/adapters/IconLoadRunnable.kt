/*
 * Runnable version of the fallback icon load, for posting to a thread or view. It requests the
 * bundled white icon with caching off and tints it with the theme's youSecondaryColor.
 */
package cyou.joiplay.joiplay.adapters

import android.net.Uri
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import cyou.joiplay.joiplay.R
import ui.ColorTransformation

class IconLoadRunnable(private val view: AppCompatImageView,
					   private val viewHolder: GameListAdapter.GameViewHolder): Runnable {
	override fun run() {
		val assetUri: Uri = Uri.parse("file:///android_asset/icon/iconwhite.png")
		val imageLoader = view.context.imageLoader
		val builder = ImageRequest.Builder(view.context)
			.data(assetUri)
			.target(view)
		val policy = CachePolicy.DISABLED
		builder.memoryCachePolicy(policy)
		builder.diskCachePolicy(policy)
		builder.scale(Scale.FILL)
		builder.crossfade(false)
		builder.placeholder(R.drawable.icon)
		val typedValue = TypedValue()
		// The theme comes from the holder's item view, while the loader and request use the image
		// view's context.
		viewHolder.itemView.context.theme.resolveAttribute(R.attr.youSecondaryColor, typedValue, true)
		builder.transformations(ColorTransformation(typedValue.data))
		imageLoader.enqueue(builder.build())
	}
}
