package cyou.joiplay.joiplay.fragments

import java.io.File

internal object IconFileFilter : (File) -> Boolean {
    /**
     * Directories pass for navigation; the extension match ignores case, so "A.PNG" passes.
     */
    override fun invoke(file: File) = file.isDirectory()
            || file.extension.lowercase() == "png"
            || file.extension.lowercase() == "webp"
            || file.extension.lowercase() == "ico"
            || file.extension.lowercase() == "jpg"
            || file.extension.lowercase() == "jpeg"
}
