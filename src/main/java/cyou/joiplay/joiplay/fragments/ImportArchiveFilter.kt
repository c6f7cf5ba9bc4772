/*
 * Decides which entries a file chooser shows when importing an archive: folders, and files whose
 * lowercased extension is listed, e.g. Game.ZIP for "zip".
 */
package cyou.joiplay.joiplay.fragments

import java.io.File

internal class ImportArchiveFilter(
    private val extensions: List<String>
) : (File) -> Boolean {
    /**
     * Directories pass so they can be browsed; list entries must be lowercase.
     */
    override fun invoke(file: File): Boolean {
        return file.isDirectory || extensions.contains(file.extension.lowercase())
    }
}
