/*
 * Binds the game library to a RecyclerView in one of three layouts and reacts to the swipe
 * callback's drag and swipe events. Two lists are kept in step: games is what is shown and gets
 * sorted, and originalGames keeps the persisted order; moves, removals and saveOrder all work
 * against both. Each row gets a launch click, a more-button popup whose items depend on the engine
 * type, and an icon loaded with Coil in a coroutine.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.GameMenuItem
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File
import ui.input.GameMenuClickListener
import java.util.Collections
import java.util.LinkedHashMap
import kotlin.math.roundToInt
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The library list. [games] is what is shown (after filter and sort); [originalGames] keeps every
 * game in its saved order, so a filter can be undone.
 */
class GameListAdapter(val games: ArrayList<Game>, var adapterMode: Int?) :
    RecyclerView.Adapter<GameListAdapter.GameViewHolder>(), GameListSwipeCallback.GameListSwipeListener {

    enum class AdapterMode { LIBRARY, FOLDER }

    /**
     * Finds its three views once per inflation, so binding only has to set data.
     */
    class GameViewHolder(itemView: View, val adapter: GameListAdapter) : RecyclerView.ViewHolder(itemView) {
        val iconView: AppCompatImageView = itemView.findViewById(R.id.game_icon)
        val titleView: TextView = itemView.findViewById(R.id.game_title)
        val moreButton: ImageButton = itemView.findViewById(R.id.game_more)
    }

    /**
     * A copy of the list made at construction. Both lists hold the same Game objects, so a change
     * to one list must be repeated on the other, as deleteGame and onItemMoved do.
     */
    val originalGames: ArrayList<Game> = ArrayList(games)
    /**
     * Both getters hand out the live lists, not copies.
     */
    val visibleItems: ArrayList<Game> get() = games
    val allItems: ArrayList<Game> get() = originalGames

    /**
     * The layout comes from this value through getItemViewType, so rows bound after a change use
     * the new mode's layout.
     */
    var layoutMode: LauncherFragment.LayoutMode = LauncherFragment.LayoutMode.GridSmall
    var animationsEnabled: Boolean = true

    /**
     * Reads the resource id of R.dimen._6sdp by reflection, so a build without that dimension gets
     * 0f and square corners. The size is rounded to whole pixels, so 15.75 becomes 16f.
     */
    val cornerRadius: Float = try {
        val field = R.dimen::class.java.getDeclaredField("_6sdp")
        JoiPlay.appContext.resources.getDimension(field.getInt(field)).roundToInt().toFloat()
    } catch (_: Exception) {
        0f
    }

    /**
     * Held only between attach and detach; updateEmptyState does nothing while it is null.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        updateEmptyState()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * The view type is the mode's ordinal, which onCreateViewHolder turns back into the mode.
     */
    override fun getItemViewType(position: Int): Int = layoutMode.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        val layout = when (LauncherFragment.LayoutMode.values()[viewType]) {
            LauncherFragment.LayoutMode.GridSmall -> R.layout.item_game_grid_small
            LauncherFragment.LayoutMode.GridLarge -> R.layout.item_game_grid_large
            LauncherFragment.LayoutMode.List -> R.layout.item_game_list
        }
        return GameViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false), this)
    }

    override fun getItemCount(): Int = games.size

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        val game = games[position]
        holder.titleView.text = game.title
        holder.itemView.setOnClickListener(GameMenuClickListener(game, 1, this))
        holder.moreButton.setOnClickListener(GameMoreClickListener(holder, holder.moreButton, game))
        loadIcon(holder, game)
        // Runs on every bind, including rebinds after sorting or notifyDataSetChanged.
        if (animationsEnabled) {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(holder.itemView.context, R.anim.item_fade_in))
        }
    }

    /** Own file, http(s) URL, or (on none or on failure) the default icon tinted with the theme colour. */
    private fun loadIcon(holder: GameViewHolder, game: Game) {
        val view = holder.iconView
        val icon = game.icon ?: ""
        // Each bind starts its own coroutine on the main thread, and IconLoadExceptionHandler
        // takes any exception thrown inside it.
        CoroutineScope(Dispatchers.Main).launch(IconLoadExceptionHandler(view, holder)) {
            val data: Any? = when {
                // URLs go to Coil as strings and content or file URIs as a Uri. Anything else is
                // treated as a path that must exist, which is checked on the IO dispatcher.
                icon.startsWith("http://") || icon.startsWith("https://") -> icon
                icon.startsWith("content://") || icon.startsWith("file://") -> Uri.parse(icon)
                icon.isNotEmpty() && withContext(Dispatchers.IO) { File(icon).exists() } -> File(icon)
                else -> null
            }
            if (data == null) {
                // When there is nothing to load, the fallback runs straight away on the main
                // thread and no request is made.
                IconLoadRunnable(view, holder).run()
                return@launch
            }
            // Shows the app icon while loading, fills the view and rounds all four corners by
            // cornerRadius; ImageLoadCallback receives the result.
            val request = ImageRequest.Builder(view.context)
                .data(data)
                .target(view)
                .scale(Scale.FILL)
                .crossfade(false)
                .placeholder(R.drawable.icon)
                .transformations(RoundedCornersTransformation(cornerRadius, cornerRadius, cornerRadius, cornerRadius))
                .listener(ImageLoadCallback(view, holder))
                .build()
            view.context.imageLoader.enqueue(request)
        }
    }

    /** Sorts the shown games by one of the labels of `R.array.sort_list`; an unknown label keeps the order. */
    fun sortBy(context: Context, key: String) {
        // The key is matched against the localized labels, so its position picks the order. 0 is
        // title A–Z, 1 is title Z–A, 2 is date descending, 3 is date ascending, 4 is most played
        // and 5 is by type.
        val labels = context.resources.getStringArray(R.array.sort_list).toList()
        // Only games is reordered; originalGames and the saved order stay as they were.
        when (labels.indexOf(key)) {
            0 -> games.sortBy { it.title.lowercase() }
            1 -> games.sortByDescending { it.title.lowercase() }
            // A missing date or play count counts as 0, so those games sort last when descending.
            2 -> games.sortByDescending { it.date ?: 0 }
            3 -> games.sortBy { it.date ?: 0 }
            4 -> games.sortByDescending { it.playCount ?: 0 }
            5 -> games.sortBy { it.type }
            else -> return
        }
        notifyDataSetChanged()
    }

    /** Shows the list's empty-library text (a sibling view `R.id.emptyView`) when no game is shown. */
    fun updateEmptyState() {
        // The empty view is looked up next to the RecyclerView in its parent, so nothing happens
        // before attach.
        val parent = recyclerView?.parent as? View ?: return
        parent.findViewById<View>(R.id.emptyView)?.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        if (fromPosition !in games.indices || toPosition !in games.indices) return
        // The same two games are swapped in originalGames, found by indexOf. With shown [B, D] out
        // of all [A, B, C, D], moving 0 to 1 gives shown [D, B] and all [A, D, C, B].
        val fromAll = originalGames.indexOf(games[fromPosition])
        val toAll = originalGames.indexOf(games[toPosition])
        Collections.swap(games, fromPosition, toPosition)
        if (fromAll >= 0 && toAll >= 0) Collections.swap(originalGames, fromAll, toAll)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemSelected(viewHolder: GameViewHolder) {
        // Each selection event writes the current originalGames order to games.json.
        saveOrder()
    }

    override fun onItemSwiped(viewHolder: GameViewHolder) {
        // A swipe only gives haptic feedback; nothing is removed.
        viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    /** Writes the games in [originalGames] order to games.json. */
    fun saveOrder() {
        // The map is built now, on the caller's thread, as a snapshot, so later list changes don't
        // reach this save. Games sharing an id keep the first position and the last object.
        val map = LinkedHashMap<String, Game>()
        originalGames.forEach { map[it.id] = it }
        val gameMap = GameMap(map)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                gameMap.save()
                // JoiPlay.gameMap changes only after save returns. A failure is logged and the
                // in-memory map stays as it was.
                JoiPlay.gameMap = gameMap
            } catch (e: Exception) {
                LogUtils.logError(Log.getStackTraceString(e))
            }
        }
    }

    companion object {
        @JvmStatic
        fun handleGameClick(game: Game, adapter: GameListAdapter, view: View) {
            // Launches the game directly through LauncherUtils, without showing a menu.
            LauncherUtils.launchGame(view.context, game)
        }
    }

    /** The game's popup menu, under its more button: the items its engine type gets. */
    fun showMoreMenu(holder: GameViewHolder, moreButton: View, game: Game) {
        val context = moreButton.context
        // Every game gets these four items first and the three added after the type switch last. A
        // type not listed below gets only those seven.
        val items = arrayListOf(
            GameMenuItem(R.string.about, R.string.about_text),
            GameMenuItem(R.string.create_shortcut, R.string.create_shortcut_text),
            GameMenuItem(R.string.edit, R.string.edit_text),
            GameMenuItem(R.string.game_menu_settings_title, R.string.game_menu_settings_text)
        )
        when (game.type) {
            "rpgmmv", "rpgmmz" -> {
                items.add(GameMenuItem(R.string.decrypt, R.string.decrypt_text))
                items.add(GameMenuItem(R.string.edit_plugins, R.string.edit_plugins_text))
                items.add(GameMenuItem(R.string.optimize_maps, R.string.optimize_maps_text))
                items.add(GameMenuItem(R.string.patch, R.string.patch_text))
                items.add(GameMenuItem(R.string.game_menu_translate_title, R.string.game_menu_translate_text))
            }
            "rpgmxp", "rpgmvx", "rpgmvxace", "mkxp-z" -> {
                items.add(GameMenuItem(R.string.decrypt, R.string.unpack_rgss_text))
                items.add(GameMenuItem(R.string.unpack_repack_scripts, R.string.unpack_repack_scripts_text))
            }
            "renpy", "renpy7", "renpy8" -> {
                items.add(GameMenuItem(R.string.unpack_archives, R.string.unpack_archives_text))
                items.add(GameMenuItem(R.string.decompile_scripts, R.string.decompile_scripts_text))
            }
            "html", "construct", "tyrano" -> items.add(GameMenuItem(R.string.patch, R.string.patch_text))
        }
        items.add(GameMenuItem(R.string.open_game_folder, R.string.open_game_folder_text))
        items.add(GameMenuItem(R.string.export, R.string.export_text))
        items.add(GameMenuItem(R.string.delete, R.string.delete_text))

        val popupWindow = ListPopupWindow(context)
        popupWindow.anchorView = moreButton
        popupWindow.setAdapter(GameMenuAdapter(context, items))
        // Converts 280 dp to pixels: at density 2.75 the popup is 770 px wide.
        popupWindow.width = (context.resources.displayMetrics.density * 280).roundToInt()
        // Modal, so the popup takes all touch input and a touch outside it dismisses it.
        popupWindow.isModal = true
        // The listener gets the same items list the adapter shows, so a clicked position maps to
        // its menu item.
        popupWindow.setOnItemClickListener(GameMenuItemClickListener(game, items, this, holder, popupWindow))
        popupWindow.show()
    }

    /** A failed archive unpack ends in the error dialog. */
    class UnpackExceptionHandler(private val view: View) : CoroutineExceptionHandler {
        /**
         * Returns the CoroutineExceptionHandler key, so the coroutine machinery finds this element
         * as the context's exception handler.
         */
        override val key: CoroutineContext.Key<*> get() = CoroutineExceptionHandler

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogUtils.logError(Log.getStackTraceString(exception))
            showMenuMessage(view.context, R.string.unpack_archives_failed, R.string.error)
        }
    }

    /** A failed decompile ends in the error dialog. */
    class DecompileExceptionHandler(private val view: View) : CoroutineExceptionHandler {
        override val key: CoroutineContext.Key<*> get() = CoroutineExceptionHandler

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogUtils.logError(Log.getStackTraceString(exception))
            showMenuMessage(view.context, R.string.decompile_scripts_failed, R.string.error)
        }
    }
}
