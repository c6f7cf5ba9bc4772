package cyou.joiplay.joiplay.fragments

import java.io.File

/**
 * Filter for the icon selection file explorer: accepts directories and png, jpg, ico and webp files.
 */
object IconFileFilter: (File) -> Boolean {
    override fun invoke(it: File): Boolean {
        // Directories always pass so they can be browsed. The extension match ignores case, so
        // "A.PNG" passes, but "jpeg" does not.
        return it.isDirectory || (it.extension.lowercase() == "png" || it.extension.lowercase() == "jpg" || it.extension.lowercase() == "ico" || it.extension.lowercase() == "webp")
    }
}
