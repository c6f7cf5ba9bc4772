/*
 * Shows details of an available update passed in as JSON in the launching intent: it decodes an
 * UpdateService.Update, then fills in the icon, message and changelog and wires the download
 * button. Cancel returns to the main screen through ButtonClickListener type 1. A missing action,
 * a blank extra or bad JSON ends setup early, leaving the screen unfilled with only cancel
 * working.
 */
package cyou.joiplay.joiplay.activities

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import coil.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.services.UpdateService
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.lang.reflect.Field
import kotlin.math.roundToInt

class UpdateActivity : AppCompatActivity() {
    lateinit var iconImageView: ImageView
    lateinit var messageTextView: MaterialTextView
    lateinit var changelogTextView: MaterialTextView
    lateinit var cancelButton: MaterialButton
    lateinit var downloadButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in effect when the window and views
        // are created.
        ThemeManager.applyTheme(this, JoiPlay.settings.themeConfig)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update)

        iconImageView = findViewById(R.id.update_activity_icon_imageview)
        messageTextView = findViewById(R.id.update_activity_message_textview)
        changelogTextView = findViewById(R.id.update_activity_changelog_content_textview)
        cancelButton = findViewById(R.id.update_activity_cancel_button)
        downloadButton = findViewById(R.id.update_activity_download_button)

        cancelButton.setOnClickListener(ButtonClickListener(this, 1))

        val intent = intent ?: return
        // Only intents whose action contains JoiPlay.Update.ACTION carry update data; other
        // launches stop here.
        if (intent.action == null || !intent.action!!.contains("JoiPlay.Update.ACTION")) return

        val data = getIntent().getStringExtra("update")

        if (data.isNullOrBlank()) return

        // Decoding errors are logged and end setup, while the activity stays open.
        val update = try {
            Json.decodeFromString<UpdateService.Update>(data)
        } catch (e: Exception) {
            Log.d("UpdateActivity", Log.getStackTraceString(e))
            return
        }

        val changelog = update.changelog
        Log.d("UpdateActivity", "ChangeLog $changelog")

        // The icon comes from the bundled asset named by update id, with memory and disk caching
        // off so each load reads it fresh, and the app icon shown while it loads.
        iconImageView.load("file:///android_asset/icon/${update.id}.png".toUri()) {
            memoryCachePolicy(CachePolicy.DISABLED)
            diskCachePolicy(CachePolicy.DISABLED)
            scale(Scale.FILL)
            transition(Transition.NONE)
            placeholder(R.drawable.icon)

            // Corner radius is the _8sdp dimension, looked up by name; stays 0 when it can't be read
            var radius = 0
            try {
                val field: Field = R.dimen::class.java.getDeclaredField("_8sdp")
                // getInt on a static field ignores its object argument, yielding the resource id.
                val dimenId = field.getInt(field)
                val context = JoiPlay.appContext
                radius = context.resources.getDimension(dimenId).roundToInt()
            } catch (e: Exception) {
            }
            // The same radius is used on all four corners; for example, a dimension of 10.6 px
            // rounds to 11.
            val cornerRadius = radius.toFloat()
            transformations(RoundedCornersTransformation(cornerRadius, cornerRadius, cornerRadius, cornerRadius))
        }
        messageTextView.text = resources.getString(R.string.app_update_message, update.name, update.version)
        changelogTextView.text = changelog
        downloadButton.setOnClickListener(UpdateClickListener(update, this))
    }
}
