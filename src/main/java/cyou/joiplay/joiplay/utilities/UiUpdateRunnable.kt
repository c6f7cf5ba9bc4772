package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Runs one of three UI actions chosen by kind. The casts in run() must match what each constructor
 * stored, or run() throws ClassCastException.
 */
class UiUpdateRunnable private constructor(private val kind: Int, private val target: Any?, private val payload: Serializable) : Runnable {

    constructor(view: View?, payload: Serializable, kind: Int) : this(kind, view, payload)

    /**
     * The Context form always uses kind 1.
     */
    constructor(payload: Ref.ObjectRef<*>, context: Context) : this(1, context, payload)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // Kind 0 expects a RelativeLayout target and an ObjectRef<View> payload.
            0 -> BannerPlacement.applyLoadedBanner(target as RelativeLayout, payload as Ref.ObjectRef<View>)
            1 -> RgssaExtractError.showExtractError(payload as Ref.ObjectRef<MaterialDialog?>, target as Context)
            else -> {
                // Any kind other than 0 or 1 is treated as a progress update. A null indicator is
                // skipped.
                val progressIndicator = target as LinearProgressIndicator?
                val percent = payload as Ref.FloatRef
                if (progressIndicator != null) {
                    try {
                        // Rounds to the nearest whole percent, so 42.6 becomes 43. Any exception
                        // from the view is ignored.
                        progressIndicator.setProgress(percent.element.roundToInt())
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }
}
