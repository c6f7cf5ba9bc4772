package cyou.joiplay.joiplay.fragments

import android.net.Uri
import android.widget.ImageView
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import coil.transition.Transition
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * Loads the detected icon file asynchronously and updates the UI icon preview.
 *
 * @property fragment the fragment to update UI elements
 * @property iconFile the detected icon file, if any
 */
class IconPreviewCallback(
    private val fragment: LauncherFragment,
    private val iconFile: Ref.ObjectRef<File?>
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        // On failure the preview is left untouched.
        if (e == null) {
            fragment.requireActivity().runOnUiThread {
                updateIconPreview(iconFile, fragment)
            }
        }
    }

    companion object {
        fun updateIconPreview(iconFile: Ref.ObjectRef<File?>, fragment: LauncherFragment) {
            // A null holder leaves the preview, label and icon path unchanged.
            val file = iconFile.element ?: return
            val imageView: ImageView = fragment.gameIconImageView
            val uri = Uri.fromFile(file)
            val imageLoader = imageView.context.imageLoader
            val cornerRadius = fragment.cornerRadius
            val request = ImageRequest.Builder(imageView.context)
                .data(uri)
                .target(imageView)
                .diskCachePolicy(CachePolicy.ENABLED)
                .transition(Transition.NONE)
                .transformations(
                    RoundedCornersTransformation(
                        topLeft = cornerRadius,
                        topRight = cornerRadius,
                        bottomLeft = cornerRadius,
                        bottomRight = cornerRadius
                    )
                )
                .scale(Scale.FILL)
                .build()
            // enqueue returns at once, so the label and icon path are set before the image has
            // loaded.
            imageLoader.enqueue(request)
            fragment.gameIconText.text = file.name
            // The icon file's absolute path becomes the game's icon.
            fragment.gameIcon = file.absolutePath
        }
    }
}
