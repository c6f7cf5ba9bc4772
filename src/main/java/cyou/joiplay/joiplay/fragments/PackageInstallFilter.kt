/*
 * Keeps directories and jgp files, and because the extension is lowercased first, JGP also
 * matches.
 */
package cyou.joiplay.joiplay.fragments

import java.io.File
import java.util.Locale

internal object PackageInstallFilter : (File) -> Boolean {
    override fun invoke(file: File) =
        file.isDirectory || file.extension.lowercase(Locale.getDefault()).contentEquals("jgp")
}
