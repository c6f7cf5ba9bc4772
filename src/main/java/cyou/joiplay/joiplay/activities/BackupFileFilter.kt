/*
 * Accepts directories and files with extension exactly joiback; matching is case-sensitive.
 */
package cyou.joiplay.joiplay.activities

import java.io.File

object BackupFileFilter : Function1<File, Boolean> {
    override fun invoke(file: File): Boolean {
        return file.extension.contentEquals("joiback") || file.isDirectory
    }
}
