/*
 * Holds one game's dialog options by key, and provides callbacks that write a user's pick back
 * into that map. The callbacks look items up by option.key, so a pick for a key missing from the
 * map is dropped, although the choice callback still changes the button label.
 */
package cyou.joiplay.joiplay.options

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.selectedFile
import com.google.android.material.button.MaterialButton
import cyou.joiplay.commons.models.Game

/**
 * The per-game options shown in the game menu's settings dialog, keyed by settings key. Each
 * option's value is a Boolean (SWITCH) or a String (LIST_CHOICE, FILE_CHOOSER).
 */
class Options(val game: Game) {
    enum class ControlType { SWITCH, LIST_CHOICE, FILE_CHOOSER }

    /** One option: [parent] is the settings section the [key] is stored in. */
    class OptionItem(
        val key: String,
        var value: Any?,
        val title: Int,
        val description: Int,
        val parent: String,
        val controlType: ControlType,
        val choices: List<String>? = null
    )

    /**
     * Iteration follows insertion order. Putting an existing key again replaces its item but keeps
     * its first position.
     */
    val optionMap: LinkedHashMap<String, OptionItem> = LinkedHashMap()

    /**
     * Returns the same map object, not a copy, so writes through either name are shared.
     */
    val items: LinkedHashMap<String, OptionItem> get() = optionMap
}

/** A pick in a LIST_CHOICE option's list becomes its value and the button's label. */
fun choiceSelectedCallback(options: Options, option: Options.OptionItem, button: MaterialButton): (MaterialDialog, Int, CharSequence) -> Unit =
    { _, _, text ->
        options.items[option.key]?.value = text.toString()
        button.text = text
    }

/** The file chosen in a FILE_CHOOSER option's dialog becomes its value (its path). */
fun fileChosenCallback(options: Options, option: Options.OptionItem, dialog: MaterialDialog): (MaterialDialog) -> Unit =
    {
        dialog.selectedFile()?.let { options.items[option.key]?.value = it.absolutePath }
    }
