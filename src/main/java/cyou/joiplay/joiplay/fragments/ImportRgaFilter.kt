/*
 * Keeps directories and files whose extension is exactly lowercase rga.
 */
package cyou.joiplay.joiplay.fragments

import java.io.File

internal object ImportRgaFilter : (File) -> Boolean {
    override fun invoke(it: File): Boolean =
        it.isDirectory || it.extension.contentEquals("rga")
}
