/*
 * Shows an ad banner in a given layout.
 */
package cyou.joiplay.joiplay.utilities

import android.widget.RelativeLayout
import ads.BannerAdView

object AdUtils {
    /** Puts a fresh banner into the given layout, replacing the one it showed before. */
    fun loadBanner(layout: RelativeLayout) {
        // The banner is built at once, but the swap is posted, so the layout keeps its old content
        // until the queued message runs.
        val banner = BannerAdView(layout.context)
        layout.post {
            layout.removeAllViews()
            layout.addView(banner, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
