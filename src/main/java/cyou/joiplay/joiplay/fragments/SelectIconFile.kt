/*
 * Picker callback that stores a chosen icon path on the fragment, shows its file name and previews
 * the image with Coil.
 */
package cyou.joiplay.joiplay.fragments

import android.net.Uri
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

internal class SelectIconFile(private val fragment: LauncherFragment, private val shownDialog: MaterialDialog) : (MaterialDialog, File) -> Unit {
    override fun invoke(dialog: MaterialDialog, file: File) {
        if (file.isFile) {
            fragment.gameIcon = file.path
            fragment.gameIconText.text = file.getName()

            // Disk caching is on and crossfade is off, so the preview replaces the old image at
            // once.
            fragment.gameIconImageView.load(Uri.fromFile(file)) {
                diskCachePolicy(CachePolicy.ENABLED)
                crossfade(false)
                // Corners use the shown dialog's corner radius, so the preview matches the dialog.
                // A null radius gives square corners.
                transformations(RoundedCornersTransformation(shownDialog.cornerRadius ?: 0f))
                scale(Scale.FILL)
            }
        }
    }
}
