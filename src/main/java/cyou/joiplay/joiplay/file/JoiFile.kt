/*
 * Each picker starts with its own request code, and onActivityResult routes the returned Uri to
 * the callback field tied to that code. A callback must therefore be set before its picker starts,
 * and the activity must forward its results. Cancelled picks reach no callback. The copy helpers
 * turn picked documents into plain files: copyDocumentTree queries DocumentsContract child rows
 * directly, copyDocumentTreeLegacy walks DocumentFile, and both rebuild the folder structure under
 * the target.
 */
package cyou.joiplay.joiplay.file

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import cyou.joiplay.joiplay.utilities.PathUtils
import java.io.File

/**
 * Opens the system document pickers for an activity and hands the picked Uri to the callback set
 * for that picker; copies picked documents and document trees into app storage. The activity
 * forwards its onActivityResult here.
 */
class JoiFile(val context: Activity) {
    /** Receives the file of pickFile() and the folder of selectDir(). */
    var onResult: ((Uri) -> Unit)? = null
    /** Receives the folder of pickFolder(). */
    var onFolderSelected: ((Uri) -> Unit)? = null
    /** Receives the file of openPicker() when [filter] accepts it. */
    var callback: ((Uri) -> Unit)? = null
    /**
     * Checked only for openPicker results; null lets every document through.
     */
    var filter: ((DocumentFile) -> Boolean)? = null
    /** Set before selectDir() by callers that copy the picked tree with copyDocumentTreeLegacy. */
    var legacy = false

    /**
     * These codes tell onActivityResult which picker a result belongs to, so they must stay
     * distinct from other request codes the activity uses.
     */
    companion object {
        const val PICK_FILE = 4100
        const val SELECT_DIR = 4101
        const val PICK_FOLDER = 4102
        const val OPEN_PICKER = 4103

        fun openPicker(joiFile: JoiFile) = joiFile.startPicker(joiFile.fileIntent(), OPEN_PICKER)

        fun pickFolder(joiFile: JoiFile) = joiFile.startPicker(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)
    }

    /**
     * Any MIME type, limited to documents that can be opened as a stream.
     */
    private fun fileIntent() = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

    private fun startPicker(intent: Intent, requestCode: Int) = context.startActivityForResult(intent, requestCode)

    fun pickFile() = startPicker(fileIntent(), PICK_FILE)

    fun selectDir() = startPicker(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SELECT_DIR)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker or a result without a Uri calls nothing.
        if (resultCode != Activity.RESULT_OK || uri == null) return
        when (requestCode) {
            // A picked document is handed on as the file behind it where that is known, as its callers read the path.
            PICK_FILE -> onResult?.invoke(PathUtils.getPath(context, uri)?.let { Uri.fromFile(File(it)) } ?: uri)
            SELECT_DIR -> onResult?.invoke(uri)
            PICK_FOLDER -> onFolderSelected?.invoke(uri)
            OPEN_PICKER -> {
                val document = DocumentFile.fromSingleUri(context, uri)
                // The != false test passes when the filter is null or returns true; a false result
                // drops the pick silently.
                if (document != null && filter?.invoke(document) != false) callback?.invoke(uri)
            }
        }
    }

    /** Copies one document to [target]. */
    fun copy(document: DocumentFile, target: File) {
        // Parent folders are made first so the output stream can be opened.
        target.parentFile?.mkdirs()
        context.contentResolver.openInputStream(document.uri)!!.use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
    }

    /** Copies the tree under [treeUri] into [folder], listing children through DocumentsContract. */
    fun copyDocumentTree(treeUri: Uri, folder: File) {
        copyChildren(treeUri, DocumentsContract.getTreeDocumentId(treeUri), folder)
    }

    private fun copyChildren(treeUri: Uri, parentId: String, folder: File) {
        folder.mkdirs()
        // Lists only the direct children of parentId; the recursion below walks deeper levels one
        // query at a time.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )
        context.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Indexes follow the order of columns: id, display name, MIME type.
                val id = cursor.getString(0)
                val target = File(folder, cursor.getString(1))
                // A directory recurses with its own id and a subfolder named after it.
                if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    copyChildren(treeUri, id, target)
                } else {
                    context.contentResolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, id))!!.use { input ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                }
            }
        }
    }

    /** Copies the tree under [treeUri] into [folder] through DocumentFile. */
    fun copyDocumentTreeLegacy(treeUri: Uri, folder: File) {
        DocumentFile.fromTreeUri(context, treeUri)?.let { copyDocumentFile(it, folder) }
    }

    private fun copyDocumentFile(directory: DocumentFile, folder: File) {
        folder.mkdirs()
        for (child in directory.listFiles()) {
            // A child without a name is skipped, since it has no target file.
            val target = File(folder, child.name ?: continue)
            if (child.isDirectory) copyDocumentFile(child, target) else copy(child, target)
        }
    }

    /** Copies the single document at [uri] into [folder] under its display name. */
    fun copyFromUri(uri: Uri, folder: File) {
        val document = DocumentFile.fromSingleUri(context, uri) ?: return
        // The file name falls back from the display name to the Uri's last path segment, then to
        // "file".
        copy(document, File(folder, document.name ?: uri.lastPathSegment ?: "file"))
    }
}
