/*
 * Routes every key, whether from the overlay, hardware buttons or controller axes, through
 * pressSender and releaseSender. Those senders call the activity's handler (pressHandler or
 * releaseHandler) and then the second route (keyListener or keySender), whichever are set.
 * attach() must run first: it stores the activity, inflates the overlay and wires listener classes
 * that call back into this object's public fields. launchSettings must be assigned before attach,
 * which reads opacity, hide, diagonal mode and key codes from it. toggleState and menuDialog track
 * the in-game menu, and heldDirections remembers what controller axes hold so that only changes
 * are sent.
 */
package cyou.joiplay.joipad

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import controls.PadControl
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joipad.view.GamePadButton
import settings.LaunchSettings
import ui.input.DialogDismissListener
import ui.input.GameMenuClickListener
import ui.input.HostTouchListener
import ui.input.LayoutToggleListener
import ui.input.OrientationClickListener
import ui.input.PadButtonTouchListener
import ui.input.PadDispatchListener
import ui.input.PadEventListener
import ui.input.SoundToggleListener
import ui.input.VisibilityToggleListener
import java.util.AbstractMap

/**
 * The on-screen gamepad laid over a game: sends key presses and releases to the game through the
 * handlers its activity sets, and takes hardware keys and controllers the same way.
 */
class JoiPad {
    interface KeyPressListener { fun onKeyPress(keyCode: Int) }
    interface KeyReleaseListener { fun onKeyRelease(keyCode: Int) }
    interface ToggleListener { fun onToggle(isChecked: Boolean) }
    interface FinishListener { fun onFinish() }
    interface KeyEventSender { fun sendKeyEvent(key: Int) }
    interface ExitListener { fun onExit() }
    interface OnKeyListener { fun dispatchKey(keyCode: Int) }

    fun interface PressSender { fun press(keyCode: Int) }
    fun interface ReleaseSender { fun release(keyCode: Int) }
    fun interface SoundController { fun setSoundEnabled(enabled: Boolean) }
    fun interface DialogHandler { fun onDismissed() }

    /**
     * Assigned in attach(); used for the menu dialog, its strings and finish().
     */
    lateinit var activity: Activity
    /**
     * Replace before attach(); later reads come from arrangeButtons and the hardware key mapping.
     */
    var launchSettings = LaunchSettings()
    /**
     * When true, the menu gains a cheats entry.
     */
    var menuEnabled = false
    private var currentGame: Game? = null

    var pressHandler: KeyPressListener? = null
    var releaseHandler: KeyReleaseListener? = null
    /** Hears the sound toggle; when it is also a FinishListener it closes the game. */
    var eventHandler: ToggleListener? = null
    var keyListener: OnKeyListener? = null
    var keySender: KeyEventSender? = null
    var exitListener: ExitListener? = null

    /**
     * When set, every hardware key and every joystick move restarts the idle timer.
     */
    @JvmField var touchTracker: ScreenTimeout? = null
    /**
     * True while the menu is meant to be open; dialogHandler clears it.
     */
    @JvmField var toggleState = false
    @JvmField var expanded = false
    @JvmField var highlighted = false
    @JvmField var soundEnabled = true
    /**
     * Display size in pixels, read once in attach().
     */
    @JvmField var displayWidth = 0
    @JvmField var displayHeight = 0

    lateinit var toggleButton: GamePadButton
    lateinit var padLayout: LinearLayout
    private var menuDialog: AlertDialog? = null
    /**
     * Arrow keys held by controller axes, kept apart from the touch pad's own held set.
     */
    private val heldDirections = mutableSetOf<Int>()

    /**
     * The handler is called first and keyListener second; either may be null.
     */
    @JvmField val pressSender = PressSender { keyCode ->
        pressHandler?.onKeyPress(keyCode)
        keyListener?.dispatchKey(keyCode)
    }
    @JvmField val releaseSender = ReleaseSender { keyCode ->
        releaseHandler?.onKeyRelease(keyCode)
        keySender?.sendKeyEvent(keyCode)
    }
    /**
     * Without an eventHandler, sound toggles go nowhere.
     */
    @JvmField val soundController = SoundController { eventHandler?.onToggle(it) }
    /**
     * Runs whichever way the menu closes, so the next open starts from a closed state.
     */
    @JvmField val dialogHandler = DialogHandler {
        toggleState = false
        menuDialog = null
    }

    fun setupGame(game: Game) {
        currentGame = game
    }

    /** Lays the pad over the game view. */
    fun attach(activity: Activity, parent: ViewGroup) {
        this.activity = activity
        val metrics = activity.resources.displayMetrics
        displayWidth = metrics.widthPixels
        displayHeight = metrics.heightPixels

        // Inflated without attaching to the parent, then added with match-parent size so the
        // overlay covers the whole game view.
        val overlay = LayoutInflater.from(activity).inflate(R.layout.joipad_overlay, parent, false) as RelativeLayout
        parent.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Touches that land on the overlay itself go to HostTouchListener.
        overlay.setOnTouchListener(HostTouchListener(this))

        padLayout = overlay.findViewById(R.id.joipadPad)
        val showLayout = overlay.findViewById<RelativeLayout>(R.id.joipadShowLay)
        val buttons = overlay.findViewById<LinearLayout>(R.id.joipadButtons)
        // A btnOpacity of 60 gives alpha 0.6.
        padLayout.alpha = launchSettings.btnOpacity / 100f

        // One listener serves both the hide and the show button and switches between padLayout and
        // showLayout.
        val hide = VisibilityToggleListener(this, padLayout, showLayout)
        overlay.findViewById<GamePadButton>(R.id.joipadHide).setOnClickListener(hide)
        overlay.findViewById<GamePadButton>(R.id.joipadShow).setOnClickListener(hide)
        // Starting hidden goes through the same click path as tapping hide.
        if (launchSettings.hideGamepad) hide.onClick(padLayout)

        toggleButton = overlay.findViewById(R.id.joipadMenu)
        toggleButton.setOnClickListener(GameMenuClickListener(this, 0, activity))

        val sound = overlay.findViewById<GamePadButton>(R.id.joipadSound)
        sound.setOnClickListener(SoundToggleListener(this, sound))

        val rotate = overlay.findViewById<GamePadButton>(R.id.joipadRotate)
        rotate.setOnClickListener(OrientationClickListener(this, activity, rotate, buttons, 0))

        val run = overlay.findViewById<GamePadButton>(R.id.joipadRun)
        // The run button's touch listener receives a yellow SRC_ATOP filter.
        run.setOnTouchListener(PadButtonTouchListener(this, run, PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP), activity))

        // Diagonal mode is copied once, here; changing launchSettings later does not reach the
        // pad.
        overlay.findViewById<PadControl>(R.id.joipadDpad).apply {
            diagonalMovement = launchSettings.diagonalMovement
            pressListener = PadEventListener(this@JoiPad, 0)
            releaseListener = PadDispatchListener(this@JoiPad, 0)
        }

        // Buttons are sized from the longer screen side, so rotating the screen keeps their size;
        // the pad starts in the compact A/B layout.
        arrangeButtons(activity, buttons, Math.max(displayWidth, displayHeight), false)
    }

    /**
     * Fills the action-button area: A and B, or all the buttons when expanded, sized for a screen
     * whose long side is screenSize pixels; the layout button then switches to the other mode.
     */
    fun arrangeButtons(context: Context, layout: LinearLayout, screenSize: Int, expanded: Boolean) {
        // Records which layout is now shown.
        this.expanded = expanded
        // Old buttons are removed first, so repeated calls do not stack rows.
        layout.removeAllViews()
        val rows = if (expanded) listOf(listOf("x", "y", "z"), listOf("a", "b", "c"), listOf("l", "r"), listOf("cl", "cr"))
        else listOf(listOf("a", "b"))
        // Integer math in this order: a 1920 px side at btnScale 100 gives 1920/14 = 137, then
        // ×100/100 = 137 px. At scale 50 it gives 6850/100 = 68 px.
        val size = screenSize / 14 * launchSettings.btnScale / 100
        rows.forEach { row ->
            val line = LinearLayout(context)
            row.forEach { name ->
                val button = Button(context)
                button.text = name.uppercase()
                // Pairs the button's key code with its name; a name with no key code sends code 0.
                val entry = AbstractMap.SimpleEntry(launchSettings.keyCodes[name] ?: 0, name)
                button.setOnTouchListener(PadButtonTouchListener(this, entry, context, button))
                line.addView(button, LinearLayout.LayoutParams(size, size))
            }
            layout.addView(line)
        }
        // Looked up from the root view because the layout button sits outside this layout; if it
        // is not found, nothing is wired.
        val layoutButton = (layout.rootView.findViewById<GamePadButton>(R.id.joipadLayout))
        layoutButton?.setOnClickListener(LayoutToggleListener(this, context, layout, screenSize, expanded))
    }

    /** Opens (true) or closes (false) the in-game menu. */
    fun applyToggleState(open: Boolean) {
        // Closing when no dialog exists only clears menuDialog.
        if (!open) {
            menuDialog?.dismiss()
            menuDialog = null
            return
        }
        // Item 0 is always exit; the cheats item, when present, is item 1.
        val items = mutableListOf(activity.getString(R.string.joipad_exit))
        if (menuEnabled) items.add(activity.getString(R.string.joipad_cheats))
        menuDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.joipad_menu)
            .setItems(items.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // toggleState is cleared before the choice is acted on.
                dialogHandler.onDismissed()
                // Any index other than 0 can only be the cheats item.
                if (which == 0) exit() else {
                    // The cheat menu plugin opens on the 1 key
                    pressSender.press(KeyEvent.KEYCODE_1)
                    // A press followed at once by a release, so the key is never left held.
                    releaseSender.release(KeyEvent.KEYCODE_1)
                }
            }
            .setNegativeButton(R.string.joipad_close, DialogDismissListener(this))
            .setOnCancelListener { dialogHandler.onDismissed() }
            .show()
    }

    /**
     * Both exit routes run if both are set; the activity is finished directly only when neither
     * exists.
     */
    fun exit() {
        exitListener?.onExit()
        (eventHandler as? FinishListener)?.onFinish()
        if (exitListener == null && eventHandler !is FinishListener) activity.finish()
    }

    /** Hardware keys: controller buttons send the key codes of the pad buttons; other keys go their usual way. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Every key restarts the idle timer, including keys not handled below.
        touchTracker?.reset()
        // Controller buttons map to pad names, so BUTTON_L2 uses the code stored under "cl". Any
        // other key, or a name with no stored code, returns false and takes the default route.
        val keyCode = when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> launchSettings.keyCodes["a"]
            KeyEvent.KEYCODE_BUTTON_B -> launchSettings.keyCodes["b"]
            KeyEvent.KEYCODE_BUTTON_C -> launchSettings.keyCodes["c"]
            KeyEvent.KEYCODE_BUTTON_X -> launchSettings.keyCodes["x"]
            KeyEvent.KEYCODE_BUTTON_Y -> launchSettings.keyCodes["y"]
            KeyEvent.KEYCODE_BUTTON_Z -> launchSettings.keyCodes["z"]
            KeyEvent.KEYCODE_BUTTON_L1 -> launchSettings.keyCodes["l"]
            KeyEvent.KEYCODE_BUTTON_R1 -> launchSettings.keyCodes["r"]
            KeyEvent.KEYCODE_BUTTON_L2 -> launchSettings.keyCodes["cl"]
            KeyEvent.KEYCODE_BUTTON_R2 -> launchSettings.keyCodes["cr"]
            else -> null
        } ?: return false
        when (event.action) {
            // Auto-repeats from a held button are dropped, so the game sees one press per hold.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) pressSender.press(keyCode)
            // Other actions are consumed without sending anything.
            KeyEvent.ACTION_UP -> releaseSender.release(keyCode)
        }
        return true
    }

    /** Controller sticks and hats (d-pads that report as axes) hold the arrow keys. */
    fun handleMotionEvent(event: MotionEvent): Boolean {
        // Only joystick moves are handled; other sources and actions return false for the default
        // handling.
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.action != MotionEvent.ACTION_MOVE) return false
        touchTracker?.reset()
        // Stick and hat sets are joined, so both can hold keys at once. The hat always allows
        // diagonals, and 0.5 is the dead zone on the axes' -1..1 range: a stick at (0.3, 0.3) has
        // length 0.42 and holds nothing.
        holdDirections(
            PadControl.directionKeys(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y), 0.5f, launchSettings.diagonalMovement) +
                PadControl.directionKeys(event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y), 0.5f, true)
        )
        return true
    }

    /**
     * Same handling as handleMotionEvent.
     */
    fun handleGenericMotionEvent(event: MotionEvent): Boolean = handleMotionEvent(event)

    /**
     * Same diff as PadControl.hold: releases first, then presses, then the new set is recorded.
     */
    private fun holdDirections(keys: Set<Int>) {
        (heldDirections - keys).forEach { releaseSender.release(it) }
        (keys - heldDirections).forEach { pressSender.press(it) }
        heldDirections.clear()
        heldDirections.addAll(keys)
    }
}
