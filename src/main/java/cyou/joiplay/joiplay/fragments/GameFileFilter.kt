/*
 * Picker filter that keeps directories for navigation and files whose extension is exactly exe,
 * html, sh, py or swf. The match is case-sensitive.
 */
package cyou.joiplay.joiplay.fragments

import java.io.File

internal object GameFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = file.isDirectory()
            || file.extension == "exe"
            || file.extension == "html"
            || file.extension == "sh"
            || file.extension == "py"
            || file.extension == "swf"
}
