/*
 * Builds the launcher's settings screen. onCreateView inflates the layout, binds the switches and
 * buttons to lateinit fields and attaches click listeners. It then prepares the showButtonTexts
 * runnable before it calls applySettingsOnMain. Every listener receives the one settingsRef
 * holder, so when applySettingsOnMain swaps its element between the global settings and a game's
 * own, the listeners read and write the new object without being rebuilt. Display refresh is
 * posted to the main looper, SettingsSwitchUpdater first and showButtonTexts second, and the
 * latter turns stored values into button labels. The floating save button hands off to
 * saveSettings, which runs on an IO coroutine.
 */
package cyou.joiplay.joiplay.fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.GameConstants
import cyou.joiplay.joiplay.utilities.GamepadConstants
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import cyou.joiplay.joiplay.utilities.getInt as getIntOrDefault
import cyou.joiplay.joiplay.utilities.getString as getStringOrDefault
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import listeners.ClearFoldersClickListener
import java.io.File

/**
 * Zero used as the start value of themeBackgroundColor and selectedGamePosition, and as the
 * fallback screenTimeout wherever the timeout is read.
 */
private const val defaultZero = 0

/**
 * Nearly every view field is lateinit and is filled only in onCreateView. Anything that reads
 * them, such as initializeIconSize, initializeIconOffset or the selection listeners, must run
 * after onCreateView, or the access throws UninitializedPropertyAccessException.
 */
class SettingsFragment : Fragment() {
    /**
     * Start directory for showFolderChooser. onCreateView sets it to the external storage root
     * before the folder button can be clicked.
     */
    internal var currentFolder: String = ""
    /**
     * Set once in onCreateView. It holds the theme's own parsed color for the amoled, day and
     * night themes, otherwise the grey first palette entry. It is not recomputed when
     * applySettingsOnMain switches to a game.
     */
    internal var themeBackgroundColor = defaultZero
    internal lateinit var themeButton: Button
    internal lateinit var screenTimeoutButton: Button
    internal lateinit var cheatsSwitch: Switch
    internal lateinit var debugSwitch: Switch
    internal lateinit var lockSwitch: Switch
    internal lateinit var experimentalSwitch: Switch
    internal lateinit var contentFilterSwitch: Switch

    /**
     * The game being edited, or null for the global settings. applySettingsOnMain uses its
     * argument to pick the settings object, while saveSettings and the selection listeners read
     * fragment.game as the save target only when they run. Changing it without a fresh
     * applySettingsOnMain call would therefore save the previously loaded object under the new
     * game.
     */
    var game: Game? = null

    /** The settings the screen shows and its choices save: the global ones, or the chosen game's. */
    internal val settingsRef = Ref.ObjectRef<Settings>()

    /** Sets the button texts from settingsRef; made in onCreateView. */
    private var showButtonTexts = Runnable {}

    internal var selectedGamePosition = defaultZero

    internal lateinit var autosaveSwitch: Switch
    internal lateinit var hwVideoSwitch: Switch
    internal lateinit var phoneSmallVariantSwitch: Switch
    internal lateinit var renpyVsyncSwitch: Switch
    internal lateinit var renpyLessMemorySwitch: Switch
    internal lateinit var renpyLessUpdatesSwitch: Switch
    internal lateinit var disableModelBasedRenderingSwitch: Switch
    internal lateinit var recompileScriptsSwitch: Switch

    internal lateinit var localSaveSwitch: Switch
    internal lateinit var webglSwitch: Switch
    internal lateinit var useServerSwitch: Switch
    internal lateinit var desktopModeSwitch: Switch
    internal lateinit var externalModuleSwitch: Switch

    internal lateinit var vsyncSwitch: Switch
    internal lateinit var smoothScalingSwitch: Switch
    internal lateinit var frameSkipSwitch: Switch
    internal lateinit var solidFontsSwitch: Switch
    internal lateinit var windowSizeButton: Button
    internal lateinit var verticalScreenAlignButton: Button
    internal lateinit var fontScaleButton: Button
    internal lateinit var speedUpButton: Button
    internal lateinit var pathCacheSwitch: Switch
    internal lateinit var prebuiltPathCacheSwitch: Switch
    internal lateinit var enablePostloadScriptsSwitch: Switch
    internal lateinit var ruby18Switch: Switch
    internal lateinit var copyTextToClipboardSwitch: Switch
    internal lateinit var usePixi6Switch: Switch
    internal lateinit var updateCoreScriptSwitch: Switch
    internal lateinit var useWebGl2Switch: Switch
    internal lateinit var downscaleBitmapsSwitch: Switch
    internal lateinit var fastPathEnumSwitch: Switch

    internal lateinit var pokefixSwitch: Switch
    internal lateinit var inorifixSwitch: Switch
    internal lateinit var pokeinputSwitch: Switch
    internal lateinit var disableAutotilesSwitch: Switch

    internal lateinit var diagonalMovementSwitch: Switch
    internal lateinit var hideGamepadSwitch: Switch

    internal lateinit var xKeyCodeButton: Button
    internal lateinit var zKeyCodeButton: Button
    internal lateinit var aKeyCodeButton: Button
    internal lateinit var bKeyCodeButton: Button
    internal lateinit var cKeyCodeButton: Button
    internal lateinit var lKeyCodeButton: Button
    internal lateinit var rKeyCodeButton: Button
    internal lateinit var clKeyCodeButton: Button
    internal lateinit var crKeyCodeButton: Button
    internal lateinit var btnOpButton: Button
    internal lateinit var btnScaleButton: Button

    internal lateinit var xKeyCodeButton1: Button
    internal lateinit var yKeyCodeButton: Button
    internal lateinit var zKeyCodeButton1: Button
    internal lateinit var aKeyCodeButton1: Button
    internal lateinit var bKeyCodeButton1: Button
    internal lateinit var cKeyCodeButton1: Button
    internal lateinit var lKeyCodeButton1: Button
    internal lateinit var rKeyCodeButton1: Button
    internal lateinit var clKeyCodeButton1: Button
    internal lateinit var crKeyCodeButton1: Button
    internal lateinit var yKeyCodeButton1: Button

    internal val defaultCheats = true
    internal val defaultWebGL = true
    internal val defaultUseRuby18 = true
    internal val defaultSmoothScaling = true
    internal val defaultPrebuiltPathCache = true
    internal val defaultEnablePostloadScripts = true
    internal val defaultDownscaleBitmaps = true
    internal val defaultFastPathEnum = true
    internal val defaultPokefix = true
    internal val defaultInorifix = true
    internal val defaultDisableautotiles = true

    // Ruffle Player settings
    internal lateinit var ruffleRendererButton: Button
    internal lateinit var ruffleQualityButton: Button
    internal lateinit var ruffleScaleModeButton: Button
    internal lateinit var ruffleLetterboxButton: Button
    internal lateinit var ruffleLoadBehaviorButton: Button

    /**
     * Ruffle fallbacks used by showButtonTexts when the ruffle section lacks an entry. Each must
     * equal a key of the matching map built in onCreateView; otherwise indexOf returns -1 and the
     * label lookup throws.
     */
    internal val defaultRenderer = "opengl"
    internal val defaultQuality = "high"
    internal val defaultScaleMode = "showall"
    internal val defaultLetterbox = "on"
    internal val defaultLoadBehavior = "streaming"

    /**
     * Opens a single-choice list of the timeout labels. The stored app screenTimeout int is looked
     * up in timeoutIntervalsValues, whose order matches timeoutIntervalsKeys because both come
     * from one map, and that index preselects the matching label. For example, values [0, 5] with
     * a stored 5 preselect keys[1], while a stored int absent from the values gives -1.
     */
    internal fun showScreenTimeoutDialog(timeoutIntervalsValues: List<Int>,
                                        timeoutIntervalsKeys: List<String>,
                                        timeoutIntervals: Map<String, Int>,
                                        settings: Ref.ObjectRef<Settings>) {
        MaterialDialog(requireContext())
            .listItemsSingleChoice(
                items = timeoutIntervalsKeys,
                initialSelection = timeoutIntervalsValues.indexOf(settings.element.app.getIntOrDefault("screenTimeout", defaultZero)),
                selection = ScreenTimeoutDialogCallback(this, settings, timeoutIntervals)).show()
    }
    /**
     * Opens a folder browser that starts at currentFolder, lists only folders and allows new ones
     * to be created. The pick is handed to FolderSelectedCallback through the positive button
     * rather than through a list-selection callback.
     */
    private fun showFolderChooser() {
        val dialog = MaterialDialog(requireContext())
        dialog.title(R.string.choose_folder)

        val startDir = File(currentFolder)

        // The filter keeps directories only, so plain files never appear in the list.
        dialog.folderChooser(
            requireContext(),
            startDir,
            allowFolderCreation = true,
            filter = { it.isDirectory }
        )
        dialog.positiveButton(
            click = FolderSelectedCallback(this)
        )

        dialog.show()
    }

    /**
     * Runs saveSettingsTask for the current game on the IO dispatcher, with LauncherErrorHandler
     * as the exception handler. The scope is created fresh and has no parent job, so leaving the
     * fragment does not cancel a save that has already started.
     */
    private fun saveSettings() {
        CoroutineScope(Dispatchers.IO).launch(LauncherErrorHandler(), block = { saveSettingsTask(game, this@SettingsFragment) })
    }

    /**
     * Shows the key named by the decimal key code on a key-binding button.
     */
    internal fun updateIcon(view: View, keyCode: String) {
        (view as Button).text = KeyEvent.keyCodeToString(keyCode.toInt()).removePrefix("KEYCODE_")
    }

    /**
     * Brings the button-scale label in line with the gamepad section after a binding changes.
     */
    internal fun initializeIconSize(view: View, gamepad: Map<String, PrimitiveData>) {
        // Passes 100 as the btnScale default, the same default showButtonTexts uses, so both paths
        // show the same label for a missing entry.
        btnScaleButton.text = gamepad.getIntOrDefault("btnScale", 100).toString()
    }

    /**
     * Brings the button-opacity label in line with the gamepad section after a binding changes.
     */
    internal fun initializeIconOffset(view: View, gamepad: Map<String, PrimitiveData>) {
        // Passes 50 as the btnOpacity default, matching the one showButtonTexts uses.
        btnOpButton.text = gamepad.getIntOrDefault("btnOpacity", 50).toString()
    }

    /**
     * Can be called from any thread. It loads and stores the settings object on the caller's
     * thread, then posts the view updates to the main looper, so SettingsFactory.load also runs on
     * the calling thread.
     */
    fun applySettingsOnMain(game: Game?) {
        // A non-null game gets its own stored settings, or a fresh copy of the stored global ones
        // when it has none yet, so its choices leave the global object as it is; otherwise the
        // global JoiPlay.settings is used. Switches and button texts both show it.
        val settings = game?.let { SettingsFactory.load(it) ?: SettingsFactory.load() } ?: JoiPlay.settings
        // Set before posting, so both runnables, and every listener holding settingsRef, read the
        // new object.
        settingsRef.element = settings
        // A main-looper Handler runs posts in the order they were made, so the switches are
        // updated before the button texts.
        Handler(Looper.getMainLooper()).post(
            SettingsSwitchUpdater(this, 1, settings)
        )
        // Posts whatever showButtonTexts holds at this moment. Before onCreateView assigns it,
        // that is the empty runnable, and no text changes.
        Handler(Looper.getMainLooper()).post(showButtonTexts)
    }

    /**
     * Order matters here. Views are bound and listeners attached first, showButtonTexts is
     * assigned near the end, and only then does applySettingsOnMain run, because it posts that
     * runnable, which reads the lateinit fields.
     */
    @SuppressLint("CheckResult")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        // Activity setup runs on every creation of this view, before the layout is inflated.
        LauncherUtils.setupActivity(activity)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // Local alias of settingsRef. Every listener below gets this same holder, not a copy of
        // the settings.
        val settings = settingsRef
        // Holds the global settings while the view is built, so the theme color computed below
        // comes from them even when a game is set. applySettingsOnMain at the end then swaps in
        // the game's settings.
        settings.element = JoiPlay.settings
        val perGameSettingsspinner = view.findViewById<TextInputLayout>(R.id.perGameSelectionSpinner)
        val appsetslay = view.findViewById<LinearLayout>(R.id.appSetsLay)
        val appsetstitle = view.findViewById<RelativeLayout>(R.id.appSetsTitle)
        val appsetsbtn = view.findViewById<ImageButton>(R.id.appSetsBtn)
        val defFolderButton = view.findViewById<Button>(R.id.defFolderButton)
        themeButton = view.findViewById(R.id.themeButton)
        screenTimeoutButton = view.findViewById(R.id.screenTimeoutButton)
        val primaryButton = view.findViewById<Button>(R.id.primaryButton)
        cheatsSwitch = view.findViewById(R.id.cheatsSwitch)
        debugSwitch = view.findViewById(R.id.debugSwitch)
        lockSwitch = view.findViewById(R.id.lockSwitch)
        experimentalSwitch = view.findViewById(R.id.experimentalSwitch)
        contentFilterSwitch = view.findViewById(R.id.contentFilterSwitch)

        // Games in the map's value order. The dropdown lists their titles after the all entry, so
        // dropdown position p shows the title of games[p - 1] and position 0 shows the all label.
        val games = JoiPlay.gameMap.map.values.toList()
        // The all label is inserted first, before any game title, and is also the text the field
        // starts with.
        val titlesm = arrayListOf(requireContext().resources.getString(R.string.all))
        games.forEach { titlesm.add(it.title) }

        // Adapter over the titles for the game dropdown. GameItemClickListener gets the games
        // list, which lacks the all entry, so positions in the two lists differ by one.
        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.autocomplete_list_item,
            titlesm.toTypedArray()
        )

        (perGameSettingsspinner.editText as? AutoCompleteTextView)?.setAdapter(adapter)
        (perGameSettingsspinner.editText as? AutoCompleteTextView)?.setOnItemClickListener(
            GameItemClickListener(this, games)
        )
        (perGameSettingsspinner.editText as? AutoCompleteTextView)?.setText(requireContext().resources.getString(R.string.all), false)
        // The app section starts collapsed. Its title row toggles it through
        // AppRuffleSetsToggleListener, which is shared with the Ruffle section: 0 here and 1
        // there.
        appsetslay.visibility = View.GONE
        appsetstitle.setOnClickListener(AppRuffleSetsToggleListener(appsetslay, appsetsbtn, 0))
        // The folder chooser starts at the external storage root; this value is read only when
        // showFolderChooser runs.
        currentFolder = Environment.getExternalStorageDirectory().absolutePath
        defFolderButton.setOnClickListener { showFolderChooser() }
        // Palette handed to the primary-color dialog. Index 0, grey, is also the fallback theme
        // color.
        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.colorGrey),
            ContextCompat.getColor(requireContext(), R.color.colorMint),
            ContextCompat.getColor(requireContext(), R.color.colorDeepPurple),
            ContextCompat.getColor(requireContext(), R.color.colorSea),
            ContextCompat.getColor(requireContext(), R.color.colorBanana),
            ContextCompat.getColor(requireContext(), R.color.colorBloody)
        )

        // Custom themes carry their own primary color, the others fall back to grey
        val themeConfig = settings.element.themeConfig ?: ThemeManager.ThemeConfig()
        // For these themes the stored color is prefixed with '#' and parsed, so a value such as
        // 3F51B5 becomes #3F51B5. Any value Color.parseColor rejects falls back to grey instead of
        // failing the screen.
        themeBackgroundColor = if(themeConfig.theme in listOf("amoled", "day", "night")) {
            try { Color.parseColor("#${themeConfig.color}") } catch (e: Exception) { colors[0] }
        } else colors[0]

        // Keys are what gets stored in themeConfig.theme, and values are the localized labels
        // shown. mapOf keeps insertion order, so themeValues[i] and themeNames[i] describe the
        // same theme.
        val themes = mapOf(
            "default" to requireContext().resources.getString(R.string.default_),
            "system" to requireContext().resources.getString(R.string.system_),
            "wallpaper" to requireContext().resources.getString(R.string.wallpaper),
            "day" to requireContext().resources.getString(R.string.day),
            "night" to requireContext().resources.getString(R.string.night),
            "amoled" to requireContext().resources.getString(R.string.amoled)
        )
        val themeValues = themes.keys.toList()
        val themeNames = themes.values.toList()

        themeButton.setOnClickListener(
            DialogClickListener(this, themeNames, themeValues, themes, settings)
        )
        // The primary-color dialog gets the theme config read above from the global settings, not
        // the object applySettingsOnMain may later place in settingsRef.
        primaryButton.setOnClickListener(
            SettingsDialogClickListener(this, colors, themeConfig, settings)
        )

        // Timeout labels and their ints come from one map, split into two lists of matching order.
        // showButtonTexts and showScreenTimeoutDialog both rely on that pairing.
        val timeoutIntervals = GameConstants.AUTO_SAVE_INTERVALS
        val timeoutIntervalsKeys = timeoutIntervals.keys.toList()
        val timeoutIntervalsValues = timeoutIntervals.values.toList()

        // settings.element is read only on click, so the dialog preselects the value of whichever
        // settings object is current at that moment.
        screenTimeoutButton.setOnClickListener {
            showScreenTimeoutDialog(timeoutIntervalsValues, timeoutIntervalsKeys, timeoutIntervals, settings)
        }
        // Of the switches bound in this method, only the lock switch gets a change listener here.
        lockSwitch.setOnCheckedChangeListener(SettingsCheckedListener(this))

        //==============================================================================================================================================================================
        // RenPy Settings
        //==============================================================================================================================================================================
        val renpysetslay = view.findViewById<LinearLayout>(R.id.renpySetLay)
        val renpysetstitle = view.findViewById<RelativeLayout>(R.id.renpySetsTitle)
        val renpysetsbtn = view.findViewById<ImageButton>(R.id.renpySetsBtn)
        autosaveSwitch = view.findViewById(R.id.autosaveSwitch)
        hwVideoSwitch = view.findViewById(R.id.hwVideoSwitch)
        phoneSmallVariantSwitch = view.findViewById(R.id.phonesmallvariantSwitch)
        renpyVsyncSwitch = view.findViewById(R.id.renpyVSYNCSwitch)
        renpyLessMemorySwitch = view.findViewById(R.id.renpyLessMemorySwitch)
        renpyLessUpdatesSwitch = view.findViewById(R.id.renpyLessUpdatesSwitch)
        disableModelBasedRenderingSwitch = view.findViewById(R.id.disableModelBasedRenderingSwitch)
        recompileScriptsSwitch = view.findViewById(R.id.recompileScriptsSwitch)

        // The Ren'Py section starts collapsed. PokeRenpySetsToggleListener toggles it and is
        // shared with the Poke section: 1 here and 0 there.
        renpysetslay.visibility = View.GONE

        renpysetstitle.setOnClickListener(PokeRenpySetsToggleListener(renpysetslay, renpysetsbtn, 1))
        //==============================================================================================================================================================================

        //==============================================================================================================================================================================
        // Game Settings
        //==============================================================================================================================================================================
        val gamesetslay = view.findViewById<LinearLayout>(R.id.gameSetLay)
        val gamesetstitle = view.findViewById<RelativeLayout>(R.id.gameSetsTitle)
        val gamesetsbtn = view.findViewById<ImageButton>(R.id.gameSetsBtn)
        localSaveSwitch = view.findViewById(R.id.localSaveSwitch)
        webglSwitch = view.findViewById(R.id.webglSwitch)
        useServerSwitch = view.findViewById(R.id.useServerSwitch)
        desktopModeSwitch = view.findViewById(R.id.desktopModeSwitch)
        externalModuleSwitch = view.findViewById(R.id.externalModuleSwitch)

        // The game section starts collapsed. GamepadGameSetsToggleListener is shared with the
        // gamepad section: 1 here and 0 there.
        gamesetslay.visibility = View.GONE

        gamesetstitle.setOnClickListener(GamepadGameSetsToggleListener(gamesetslay, gamesetsbtn, 1))
        //==============================================================================================================================================================================

        //==============================================================================================================================================================================
        // RPG Maker Settings
        //==============================================================================================================================================================================
        val rpgmsetslay = view.findViewById<LinearLayout>(R.id.rpgmSetLay)
        val rpgmsetstitle = view.findViewById<RelativeLayout>(R.id.rpgmSetsTitle)
        val rpgmsetsbtn = view.findViewById<ImageView>(R.id.rpgmSetsBtn)
        val customFontButton = view.findViewById<Button>(R.id.customFontButton)
        smoothScalingSwitch = view.findViewById(R.id.smoothScalingSwitch)
        vsyncSwitch = view.findViewById(R.id.vsyncSwitch)
        frameSkipSwitch = view.findViewById(R.id.frameSkipSwitch)
        solidFontsSwitch = view.findViewById(R.id.solidFontsSwitch)
        windowSizeButton = view.findViewById(R.id.windowSizeButton)
        speedUpButton = view.findViewById(R.id.speedUpButton)
        fontScaleButton = view.findViewById(R.id.fontScaleButton)
        pathCacheSwitch = view.findViewById(R.id.pathCacheSwitch)
        prebuiltPathCacheSwitch = view.findViewById(R.id.prebuiltPathCacheSwitch)
        enablePostloadScriptsSwitch = view.findViewById(R.id.enablePostloadScriptsSwitch)
        ruby18Switch = view.findViewById(R.id.ruby18Switch)
        copyTextToClipboardSwitch = view.findViewById(R.id.copyTextToClipboardSwitch)
        usePixi6Switch = view.findViewById(R.id.usePIXI6Switch)
        updateCoreScriptSwitch = view.findViewById(R.id.updateCoreScriptSwitch)
        useWebGl2Switch = view.findViewById(R.id.useWebGl2Switch)
        downscaleBitmapsSwitch = view.findViewById(R.id.downscaleBitmapsSwitch)
        fastPathEnumSwitch = view.findViewById(R.id.fastPathEnumSwitch)
        verticalScreenAlignButton = view.findViewById(R.id.verticalScreenAlignButton)

        // The RPG Maker section starts collapsed. Its title uses ActionClickListener with an
        // ImageView arrow, unlike the ImageButton arrows of the other sections.
        rpgmsetslay.visibility = View.GONE

        rpgmsetstitle.setOnClickListener(ActionClickListener(rpgmsetslay, 2, rpgmsetsbtn))

        JoiPlay.gameSession
        // Window-size choices. The button itself shows the stored rpg windowSize string, or
        // 640x480 when none is stored.
        val resolutions = GameConstants.RESOLUTIONS
        windowSizeButton.setOnClickListener(
            WindowSizeSpeedUpKeyClickListener(this, resolutions, settings, 0)
        )

        // Alignment keys are stored under rpg verticalScreenAlign, and string resources give the
        // labels. The two lists below keep the map's order, so index i pairs a key with its label.
        val verticalScreenAlignments = mapOf(
            "top" to R.string.top,
            "top-center" to R.string.top_center,
            "center" to R.string.center
        )
        val verticalScreenAlignmentKeys = verticalScreenAlignments.keys.toList()
        val verticalScreenAlignmentValues = verticalScreenAlignments.values.toList().map { requireContext().resources.getString(it) }
        verticalScreenAlignButton.setOnClickListener(
            SettingsChoiceClickListener(this, verticalScreenAlignmentKeys, settings, verticalScreenAlignmentValues, 0)
        )

        JoiPlay.gameSession
        // Zoom levels back the font-scale button, whose text is the stored rpg fontScale string,
        // or 0.75 when none is stored.
        val zoom_levels = GameConstants.ZOOM_LEVELS
        fontScaleButton.setOnClickListener(
            SettingsOptionClickListener(this, zoom_levels, settings, 0)
        )

        JoiPlay.gameSession
        // SLOT_NUMBERS backs the speed-up button, whose text is the stored rpg speedUp string, or
        // 1 when none is stored.
        val slotNumbers = GameConstants.SLOT_NUMBERS
        speedUpButton.setOnClickListener(
            WindowSizeSpeedUpKeyClickListener(this, slotNumbers, settings, 1)
        )
        customFontButton.setOnClickListener(
            ActionClickListener(this, 1, settings)
        )
        //==============================================================================================================================================================================

        //==============================================================================================================================================================================
        // POKE Settings
        //==============================================================================================================================================================================
        val pokesetslay = view.findViewById<LinearLayout>(R.id.pokeSetLay)
        val pokesetstitle = view.findViewById<RelativeLayout>(R.id.pokeSetsTitle)
        val pokesetsbtn = view.findViewById<ImageButton>(R.id.pokeSetsBtn)
        pokefixSwitch = view.findViewById(R.id.pokefixSwitch)
        inorifixSwitch = view.findViewById(R.id.inorifixSwitch)
        pokeinputSwitch = view.findViewById(R.id.pokeinputSwitch)
        disableAutotilesSwitch = view.findViewById(R.id.disableAutotilesSwitch)

        // The Poke section starts collapsed and is toggled from its title row.
        pokesetslay.visibility = View.GONE

        pokesetstitle.setOnClickListener(PokeRenpySetsToggleListener(pokesetslay, pokesetsbtn, 0))
        //==============================================================================================================================================================================

        //==============================================================================================================================================================================
        // Gamepad Settings
        //==============================================================================================================================================================================
        val gamepadsetslay = view.findViewById<LinearLayout>(R.id.gamepadSetLay)
        val gamepadsetstitle = view.findViewById<RelativeLayout>(R.id.gamepadSetsTitle)
        val gamepadsetsbtn = view.findViewById<ImageButton>(R.id.gamepadSetsBtn)
        xKeyCodeButton = view.findViewById(R.id.xKeyCodeButton)
        zKeyCodeButton = view.findViewById(R.id.zKeyCodeButton)
        aKeyCodeButton = view.findViewById(R.id.aKeyCodeButton)
        bKeyCodeButton = view.findViewById(R.id.bKeyCodeButton)
        cKeyCodeButton = view.findViewById(R.id.cKeyCodeButton)
        lKeyCodeButton = view.findViewById(R.id.lKeyCodeButton)
        rKeyCodeButton = view.findViewById(R.id.rKeyCodeButton)
        clKeyCodeButton = view.findViewById(R.id.clKeyCodeButton)
        crKeyCodeButton = view.findViewById(R.id.crKeyCodeButton)
        yKeyCodeButton = view.findViewById(R.id.yKeyCodeButton)
        xKeyCodeButton1 = view.findViewById(R.id.xKeyCodeButton1)
        yKeyCodeButton1 = view.findViewById(R.id.yKeyCodeButton1)
        zKeyCodeButton1 = view.findViewById(R.id.zKeyCodeButton1)
        aKeyCodeButton1 = view.findViewById(R.id.aKeyCodeButton1)
        bKeyCodeButton1 = view.findViewById(R.id.bKeyCodeButton1)
        cKeyCodeButton1 = view.findViewById(R.id.cKeyCodeButton1)
        lKeyCodeButton1 = view.findViewById(R.id.lKeyCodeButton1)
        rKeyCodeButton1 = view.findViewById(R.id.rKeyCodeButton1)
        clKeyCodeButton1 = view.findViewById(R.id.clKeyCodeButton1)
        crKeyCodeButton1 = view.findViewById(R.id.crKeyCodeButton1)
        btnOpButton = view.findViewById(R.id.btnOpButton)
        btnScaleButton = view.findViewById(R.id.btnScaleButton)

        diagonalMovementSwitch = view.findViewById(R.id.diagonalMovementSwitch)
        hideGamepadSwitch = view.findViewById(R.id.hideGamepadSwitch)

        // The gamepad section starts collapsed and is toggled from its title row.
        gamepadsetslay.visibility = View.GONE

        gamepadsetstitle.setOnClickListener(GamepadGameSetsToggleListener(gamepadsetslay, gamepadsetsbtn, 0))

        // Each of the twenty binding buttons, ten per row, gets the full key-code list and the
        // settings holder. The work is spread over four listener classes, each instance told apart
        // by its trailing number, and within a class no number repeats anywhere in this method.
        val bindings = GamepadConstants.keyCodes
        xKeyCodeButton.setOnClickListener( SettingsKeyBindingClickListener(this, bindings, settings, 0))
        yKeyCodeButton.setOnClickListener(SettingsOptionClickListener(this, bindings, settings, 1))
        zKeyCodeButton.setOnClickListener(WindowSizeSpeedUpKeyClickListener(this, bindings, settings, 2))
        aKeyCodeButton.setOnClickListener(SettingsOptionClickListener(this, bindings, settings, 2))
        bKeyCodeButton.setOnClickListener(WindowSizeSpeedUpKeyClickListener(this, bindings, settings, 3))
        cKeyCodeButton.setOnClickListener(SettingsKeyBindingClickListener(this, bindings, settings, 1))
        lKeyCodeButton.setOnClickListener(SettingsOptionClickListener(this, bindings, settings, 3))
        rKeyCodeButton.setOnClickListener(WindowSizeSpeedUpKeyClickListener(this, bindings, settings, 4))
        crKeyCodeButton.setOnClickListener(SettingsKeyBindingClickListener(this, bindings, settings, 2))
        clKeyCodeButton.setOnClickListener(SettingsOptionClickListener(this, bindings, settings, 4))

        xKeyCodeButton1.setOnClickListener(WindowSizeSpeedUpKeyClickListener(this, bindings, settings, 5))
        yKeyCodeButton1.setOnClickListener(SettingsKeyBindingClickListener(this, bindings, settings, 3))
        zKeyCodeButton1.setOnClickListener(SettingsOptionClickListener(this, bindings, settings, 5))
        aKeyCodeButton1.setOnClickListener(SettingsKeyBindingClickListener(this, bindings, settings, 4))
        bKeyCodeButton1.setOnClickListener(SettingsOptionClickListener(this, bindings, settings, 6))
        cKeyCodeButton1.setOnClickListener(WindowSizeSpeedUpKeyClickListener(this, bindings, settings, 6))
        lKeyCodeButton1.setOnClickListener(SettingsKeyBindingClickListener(this, bindings, settings, 5))
        rKeyCodeButton1.setOnClickListener(SettingsOptionClickListener(this, bindings, settings, 7))
        crKeyCodeButton1.setOnClickListener(WindowSizeSpeedUpKeyClickListener(this, bindings, settings, 7))
        clKeyCodeButton1.setOnClickListener(SettingsKeyBindingClickListener(this, bindings, settings, 6))

        // Opacity choices use SettingsOptionClickListener with 8, after the 1 to 7 taken by the
        // key bindings and the 0 taken by font scale.
        val opacities = GamepadConstants.opacities
        btnOpButton.setOnClickListener(
            SettingsOptionClickListener(this, opacities, settings, 8),
        )

        // The same scales list is passed both as the stored values and as the labels, so a scale's
        // label is the value itself.
        val sizes = GamepadConstants.scales
        btnScaleButton.setOnClickListener(
            ScaleRendererLetterboxClickListener(this, sizes, settings, sizes, 0)
        )
        //==============================================================================================================================================================================

        //==============================================================================================================================================================================
        // Ruffle Player Settings
        //==============================================================================================================================================================================
        val rufflesetslay = view.findViewById<LinearLayout>(R.id.ruffleSetLay)
        val rufflesetstitle = view.findViewById<RelativeLayout>(R.id.ruffleSetsTitle)
        val rufflesetsbtn = view.findViewById<ImageButton>(R.id.ruffleSetsBtn)
        ruffleRendererButton = view.findViewById(R.id.ruffleRendererButton)
        ruffleQualityButton = view.findViewById(R.id.ruffleQualityButton)
        ruffleScaleModeButton = view.findViewById(R.id.ruffleScaleModeButton)
        ruffleLetterboxButton = view.findViewById(R.id.ruffleLetterboxButton)
        ruffleLoadBehaviorButton = view.findViewById(R.id.ruffleLoadBehaviorButton)

        // The Ruffle section starts collapsed and is toggled from its title row.
        rufflesetslay.visibility = View.GONE

        rufflesetstitle.setOnClickListener(AppRuffleSetsToggleListener(rufflesetslay, rufflesetsbtn, 1))

        // Renderer keys are stored under the ruffle backend entry, and the labels come from string
        // resources in the same order.
        val renderers = mapOf(
            "auto" to R.string.auto,
            "opengl" to R.string.opengl,
            "vulkan" to R.string.vulkan
        )
        val rendererKeys = renderers.keys.toList()
        val rendererValues = renderers.values.map { requireContext().resources.getString(it) }
        ruffleRendererButton.setOnClickListener(
            ScaleRendererLetterboxClickListener(this, rendererKeys, settings, rendererValues, 1)
        )

        // Quality, scale-mode, letterbox and load-behavior follow the same pattern: a stored key,
        // a localized label, and two lists in insertion order so index i pairs them.
        val qualities = mapOf(
            "low" to R.string.low,
            "medium" to R.string.medium,
            "high" to R.string.high,
            "best" to R.string.best
        )
        val qualityKeys = qualities.keys.toList()
        val qualityValues = qualities.values.map { requireContext().resources.getString(it) }
        ruffleQualityButton.setOnClickListener(
            SettingsChoiceClickListener(this, qualityKeys, settings, qualityValues, 1)
        )

        // Scale modes use SettingsDialogClickListener, the class also used for the primary-color
        // button, here built with keys, the holder and labels.
        val scaleModes = mapOf(
            "exactfit" to R.string.exactfit,
            "noborder" to R.string.noborder,
            "noscale" to R.string.noscale,
            "showall" to R.string.showall
        )
        val scaleModeKeys = scaleModes.keys.toList()
        val scaleModeValues = scaleModes.values.map { requireContext().resources.getString(it) }
        ruffleScaleModeButton.setOnClickListener(
            SettingsDialogClickListener(this, scaleModeKeys, settings, scaleModeValues)
        )

        val letterboxes = mapOf(
            "on" to R.string.on,
            "off" to R.string.off
        )
        val letterboxKeys = letterboxes.keys.toList()
        val letterboxValues = letterboxes.values.map { requireContext().resources.getString(it) }
        ruffleLetterboxButton.setOnClickListener(
            ScaleRendererLetterboxClickListener(this, letterboxKeys, settings, letterboxValues, 2)
        )

        val loadBehaviors = mapOf(
            "streaming" to R.string.streaming,
            "delayed" to R.string.delayed,
            "blocking" to R.string.blocking
        )
        val loadBehaviorKeys = loadBehaviors.keys.toList()
        val loadBehaviorValues = loadBehaviors.values.map { requireContext().resources.getString(it) }
        ruffleLoadBehaviorButton.setOnClickListener(
            SettingsChoiceClickListener(this, loadBehaviorKeys, settings, loadBehaviorValues, 2)
        )
        //==============================================================================================================================================================================

        //==============================================================================================================================================================================
        // Bottom buttons
        //==============================================================================================================================================================================
        val saveBtn = view.findViewById<FloatingActionButton>(R.id.saveBtn)
        val resetsetsbtn = view.findViewById<Button>(R.id.resetSettingsButton)
        resetsetsbtn.setOnClickListener(
            FileChooserClickListener(settings, this, 1)
        )
        val clearRTPbtn = view.findViewById<Button>(R.id.clearRTPButton)
        // Folder names handed, with the button, to ClearFoldersClickListener.
        val rtpfolders = listOf("rpgmxp", "rpgmvx", "rpgmvxace")
        clearRTPbtn.setOnClickListener(ClearFoldersClickListener(this, clearRTPbtn, rtpfolders, 2))

        // Show the current values on the buttons
        showButtonTexts = Runnable {
            // The whole refresh is one try block. The first failing lookup stops it, and every
            // later button keeps its previous text.
            try {
                // A null or unknown theme key is missing from themes, so the first label, the
                // default theme's, is shown.
                themeButton.text = themes[settings.element.themeConfig?.theme] ?: themeNames[0]
                // Finds the stored timeout int among the values and shows the label at the same
                // index. An int outside the list makes indexOf return -1, the lookup throws, and
                // the rest of the refresh is skipped.
                screenTimeoutButton.text =
                    timeoutIntervalsKeys[timeoutIntervalsValues.indexOf(settings.element.app.getIntOrDefault("screenTimeout", defaultZero))]

                // Opacity and scale show the stored ints, or 50 and 100 when absent.
                btnOpButton.text = settings.element.gamepad.getIntOrDefault("btnOpacity", 50).toString()
                btnScaleButton.text = settings.element.gamepad.getIntOrDefault("btnScale", 100).toString()
                // First-row bindings all fall back to KEYCODE_Z. keyCodeToString returns
                // KEYCODE_Z, and removing the prefix leaves Z on the button.
                lKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("lKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                rKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("rKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                clKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("clKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                crKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("crKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                xKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("xKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                yKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("yKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                zKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("zKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                aKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("aKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                bKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("bKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                cKeyCodeButton.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("cKeyCode", KeyEvent.KEYCODE_Z)).removePrefix("KEYCODE_")
                // Second-row bindings each have their own fallback. A missing lKeyCode1, for
                // example, reads KEYCODE_ENTER and shows ENTER.
                lKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("lKeyCode1", KeyEvent.KEYCODE_ENTER)).removePrefix("KEYCODE_")
                rKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("rKeyCode1", KeyEvent.KEYCODE_ESCAPE)).removePrefix("KEYCODE_")
                clKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("clKeyCode1", KeyEvent.KEYCODE_F2)).removePrefix("KEYCODE_")
                crKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("crKeyCode1", KeyEvent.KEYCODE_F8)).removePrefix("KEYCODE_")
                xKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("xKeyCode1", KeyEvent.KEYCODE_D)).removePrefix("KEYCODE_")
                yKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("yKeyCode1", KeyEvent.KEYCODE_C)).removePrefix("KEYCODE_")
                zKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("zKeyCode1", KeyEvent.KEYCODE_V)).removePrefix("KEYCODE_")
                aKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("aKeyCode1", KeyEvent.KEYCODE_W)).removePrefix("KEYCODE_")
                bKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("bKeyCode1", KeyEvent.KEYCODE_A)).removePrefix("KEYCODE_")
                cKeyCodeButton1.text =
                    KeyEvent.keyCodeToString(settings.element.gamepad.getIntOrDefault("cKeyCode1", KeyEvent.KEYCODE_S)).removePrefix("KEYCODE_")
                // The RPG strings are shown directly, with no index lookup, so any stored value
                // displays even if it is not among the dialog's choices.
                windowSizeButton.text =
                    settings.element.rpg.getStringOrDefault("windowSize", "640x480")
                fontScaleButton.text =
                    settings.element.rpg.getStringOrDefault("fontScale", "0.75")
                speedUpButton.text = settings.element.rpg.getStringOrDefault("speedUp", "1")
                // Maps the stored alignment key to its label. With nothing stored, top-center
                // gives index 1 and the top_center string appears.
                verticalScreenAlignButton.text =
                    verticalScreenAlignmentValues[verticalScreenAlignmentKeys.indexOf(
                        settings.element.rpg.getStringOrDefault("verticalScreenAlign", "top-center")
                    )]

                // Each Ruffle key is mapped to its label the same way. With no backend stored,
                // opengl gives index 1 in auto, opengl, vulkan, and its label is shown.
                ruffleRendererButton.text = rendererValues[rendererKeys.indexOf(
                    settings.element.ruffle.getStringOrDefault("backend", defaultRenderer))]
                ruffleQualityButton.text = qualityValues[qualityKeys.indexOf(
                    settings.element.ruffle.getStringOrDefault("quality", defaultQuality))]
                ruffleScaleModeButton.text = scaleModeValues[scaleModeKeys.indexOf(
                    settings.element.ruffle.getStringOrDefault("scaleMode", defaultScaleMode))]
                ruffleLetterboxButton.text = letterboxValues[letterboxKeys.indexOf(
                    settings.element.ruffle.getStringOrDefault("letterbox", defaultLetterbox))]
                ruffleLoadBehaviorButton.text = loadBehaviorValues[loadBehaviorKeys.indexOf(
                    settings.element.ruffle.getStringOrDefault("loadBehavior", defaultLoadBehavior))]
            } catch (e: Exception) {
                // Logs the stack trace with a Launcher prefix. Nothing is rethrown, so a bad
                // stored value only leaves some labels stale.
                LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
            }
        }
        // Last step. It loads the settings for game into settingsRef and posts the switch and text
        // refresh; with game null, the global settings stay in place.
        applySettingsOnMain(game)
        // The selection listeners already save after each choice; this button runs the separate
        // saveSettingsTask path.
        saveBtn.setOnClickListener { saveSettings() }
        //==============================================================================================================================================================================
        return view
    }
}

/**
 * Exception handler registered under the CoroutineExceptionHandler key. Its handleException does
 * nothing, so any exception handed to it is dropped without a log.
 */
private class CoroutineErrorHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
    }
}
