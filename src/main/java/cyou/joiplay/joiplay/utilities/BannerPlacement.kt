/*
 * Fills a layout with one full-width, wrap-height banner.
 */
package cyou.joiplay.joiplay.utilities

import android.view.View
import android.widget.RelativeLayout
import kotlin.jvm.internal.Ref

/** Main-thread step of loading a banner: puts the loaded banner view into its layout. */
object BannerPlacement {
    /**
     * Runs on the layout's UI thread. banner.element must be non-null and have no parent, or
     * addView throws.
     */
    fun applyLoadedBanner(layout: RelativeLayout, banner: Ref.ObjectRef<View>) {
        layout.removeAllViews()
        layout.addView(banner.element, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
    }
}
