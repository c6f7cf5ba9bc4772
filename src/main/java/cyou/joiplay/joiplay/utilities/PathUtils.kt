package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

object PathUtils {
    /**
     * The file system path behind a file:// or content:// Uri: the Uri's own path, the provider's
     * _data column, or a primary-storage document id; null when none is known.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        // A provider that has no _data column, or refuses the query, throws here; the exception is
        // swallowed so that the document-id step still runs.
        try {
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0)
            }
        } catch (e: Exception) {
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
            // Example: the id "primary:Games/x" gives "<external storage>/Games/x". Ids of other
            // volumes give null.
            if (parts.size == 2 && parts[0] == "primary") return "${Environment.getExternalStorageDirectory()}/${parts[1]}"
        }
        return null
    }
}
