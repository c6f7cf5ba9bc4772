/*
 * A coroutine exception handler for icon loading. When the coroutine fails, it shows the bundled
 * white icon asset instead, tinted with the theme's youSecondaryColor and loaded into the view
 * through Coil. Extending AbstractCoroutineContextElement with the CoroutineExceptionHandler key
 * lets it be added to a launch context. It builds the same request as IconLoadRunnable.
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
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import ui.ColorTransformation

class IconLoadExceptionHandler(private val view: AppCompatImageView,
							   private val viewHolder: GameListAdapter.GameViewHolder):
	AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
	override fun handleException(context: CoroutineContext, e: Throwable) {
		val assetUri: Uri = Uri.parse("file:///android_asset/icon/iconwhite.png")
		val imageLoader = view.context.imageLoader
		val builder = ImageRequest.Builder(view.context)
			.data(assetUri)
			.target(view)
		// Memory and disk caching are both off for this request, so the tint is applied on every
		// load.
		val policy = CachePolicy.DISABLED
		builder.memoryCachePolicy(policy)
		builder.diskCachePolicy(policy)
		builder.scale(Scale.FILL)
		builder.crossfade(false)
		// Shown in the view until the asset request completes.
		builder.placeholder(R.drawable.icon)
		val typedValue = TypedValue()
		// resolveRefs is true, so typedValue.data holds the final color even when the attribute
		// points at another resource.
		viewHolder.itemView.context.theme.resolveAttribute(R.attr.youSecondaryColor, typedValue, true)
		builder.transformations(ColorTransformation(typedValue.data))
		// enqueue returns immediately; Coil loads the icon and sets it on the target view.
		imageLoader.enqueue(builder.build())
	}
}
