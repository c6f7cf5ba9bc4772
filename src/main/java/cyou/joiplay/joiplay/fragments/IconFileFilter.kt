package cyou.joiplay.joiplay.fragments

import java.io.File

internal object IconFileFilter : (File) -> Boolean {
    /**
     * Directories pass for navigation; extension matching is case-sensitive, so "PNG" is hidden.
     */
    override fun invoke(file: File) = file.isDirectory()
            || file.extension == "png"
            || file.extension == "webp"
            || file.extension == "ico"
            || file.extension == "jpg"
            || file.extension == "jpeg"
}
