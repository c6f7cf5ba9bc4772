/*
 * Two game-menu actions: pinning a launcher shortcut for a game, and writing an Options screen's
 * values into the game's settings. The shortcut path checks launcher support first, then builds an
 * intent and an icon and hands both to ShortcutManagerCompat. The settings path starts from the
 * game's settings or a copy of the global ones, fills each section from the options and saves
 * through SettingsFactory.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.ShortcutActivity
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.options.Options
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Pins a home-screen shortcut that opens ShortcutActivity with the game's id (extra "id"); the
 * game's own icon when it has a readable one, else the app icon.
 */
fun showMenuCreateShortcut(view: View, game: Game) {
    val context = view.context
    // Launchers that can't pin shortcuts get a message and no request.
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
        showMenuMessage(context, R.string.shortcut_not_supported)
        return
    }
    val intent = Intent(context, ShortcutActivity::class.java)
        .setAction(Intent.ACTION_VIEW)
        .putExtra("id", game.id)
    // Null when the game has no icon, the path isn't a file, or decoding fails; all of these fall
    // back to the app icon.
    val bitmap = game.icon?.takeIf { File(it).isFile }?.let { BitmapFactory.decodeFile(it) }
    val icon = if (bitmap != null) IconCompat.createWithBitmap(bitmap) else IconCompat.createWithResource(context, R.drawable.icon)
    // The game id doubles as the shortcut id, so each game maps to one shortcut id.
    val shortcut = ShortcutInfoCompat.Builder(context, game.id)
        .setShortLabel(game.title.ifBlank { game.id })
        .setIcon(icon)
        .setIntent(intent)
        .build()
    ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
}

/**
 * Saves the options into the game's own settings (the global ones when it has none yet) with
 * SettingsFactory.save.
 */
fun saveOptions(options: Options) {
    val game = options.game
    // The JSON round trip makes a deep copy, so filling it never changes the object
    // JoiPlay.getSettings returns.
    val settings = SettingsFactory.load(game) ?: Json.decodeFromString<Settings>(Json.encodeToString(JoiPlay.getSettings()))
    for (option in options.optionMap.values) {
        // An option whose parent names no known section is skipped.
        val section = when (option.parent) {
            "html" -> settings.html
            "rpg" -> settings.rpg
            "renpy" -> settings.renpy
            "essentials" -> settings.essentials
            "ruffle" -> settings.ruffle
            "gamepad" -> settings.gamepad
            "app" -> settings.app
            "others" -> settings.others
            else -> continue
        }
        // Booleans fill the third slot, Ints the first, and anything else becomes text: a Long 5
        // is saved as "5" and a null value as an empty string.
        section[option.key] = when (val value = option.value) {
            is Boolean -> PrimitiveData(null, null, value)
            is Int -> PrimitiveData(value, null, null)
            else -> PrimitiveData(null, value?.toString() ?: "", null)
        }
    }
    SettingsFactory.save(settings, game)
}
