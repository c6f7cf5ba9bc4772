// Stand-in for an ad network's banner view (no ad service is rebuilt here): a plain labelled strip
// of a banner's size, so the layout that hosts the banner can be seen and tested.
package ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class BannerAdView(context: Context) : TextView(context) {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
        minHeight = (50 * context.resources.displayMetrics.density).toInt()
    }
}
