/*
 * Works as a filter lambda: a document passes only when DocumentFile reports it as a file.
 */
package cyou.joiplay.joiplay.activities

import androidx.documentfile.provider.DocumentFile

/**
 * The file manager imports single files; a picked folder is not copied.
 */
object FileManagerImportFilter : (DocumentFile) -> Boolean {
    override fun invoke(document: DocumentFile): Boolean {
        return document.isFile
    }
}
