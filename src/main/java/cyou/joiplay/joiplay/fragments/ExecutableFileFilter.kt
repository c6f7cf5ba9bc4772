/*
 * Chooser filter that keeps directories, so the user can browse into them, and files with one of
 * five launchable extensions.
 */
package cyou.joiplay.joiplay.fragments

import java.io.File
import java.util.Locale

object ExecutableFileFilter : (File) -> Boolean {

    /**
     * The extension is lowercased first, so "Start.EXE" passes, while a file with no extension
     * matches none of the five.
     */
    override fun invoke(file: File): Boolean =
        file.isDirectory ||
            file.extension.lowercase(Locale.ROOT).contentEquals("exe") ||
            file.extension.lowercase(Locale.ROOT).contentEquals("html") ||
            file.extension.lowercase(Locale.ROOT).contentEquals("sh") ||
            file.extension.lowercase(Locale.ROOT).contentEquals("py") ||
            file.extension.lowercase(Locale.ROOT).contentEquals("swf")
}
