/*
 * Callbacks for the game edit dialog's pickers: the icon chooser's cancel, its file filter and its
 * choice, and the engine-type list's selection. Chosen values go into Ref.ObjectRef holders owned
 * by the caller, while the given views show the choice.
 */
package cyou.joiplay.joiplay.adapters

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import coil.load
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref

/** The edit dialog's icon chooser: Cancel just closes it. */
object IconChooserCancel : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}

/** The icon chooser lists folders and image files. */
object EditIconFileFilter : (File) -> Boolean {
    private val imageExtensions = listOf("png", "jpg", "jpeg", "webp", "bmp", "gif", "ico")

    /**
     * Extensions are compared case-insensitively, so photo.PNG is listed. A file without a dot has
     * an empty extension and is hidden.
     */
    override fun invoke(file: File): Boolean = file.isDirectory || file.extension.lowercase() in imageExtensions
}

/** The chosen icon becomes the new icon: its path is kept, its name and preview shown. */
class IconChosenAction(
    private val gameIcon: Ref.ObjectRef<String?>,
    private val view: TextView,
    private val button: ImageView,
    private val dialog: MaterialDialog
) : (MaterialDialog, File) -> Unit {
    override fun invoke(d: MaterialDialog, file: File) {
        gameIcon.element = file.absolutePath
        view.text = file.name
        // Coil loads the preview into the button asynchronously.
        button.load(file)
        // Closes the dialog given at construction, not the d passed in by the chooser.
        dialog.dismiss()
    }
}

/** The picked engine name sets the new type to that name's id. */
class GameTypeSelectedAction(
    private val gameType: Ref.ObjectRef<String?>,
    private val typesMap: Map<String, String>,
    private val button: Button
) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        // Relies on typesMap iterating in the same order as the listed names: with keys [a, b],
        // index 1 stores b.
        gameType.element = typesMap.keys.elementAt(index)
        button.text = text
    }
}
