package cyou.joiplay.joiplay.utilities

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.adapters.mvDataFolder
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object RpgMakerDecrypter {
    var encryptionKey = ""
    /**
     * Hex pairs of encryptionKey, for example "a1b2" becomes ["a1","b2"]. decryptFile needs at
     * least 16 pairs.
     */
    var keyBytes: Array<String>? = null

    /**
     * Must run after encryptionKey is set and before any decryptFile call.
     */
    fun buildKeyBytes() {
        keyBytes = encryptionKey.chunked(2).filter { it.isNotEmpty() }.toTypedArray()
    }

    /**
     * Replaces the file with a decrypted copy under a new extension and deletes the original.
     */
    fun decryptFile(file: File) {
        val bytes = ByteArray(file.length().toInt())
        val input = FileInputStream(file)
        input.read(bytes, 0, bytes.size)
        input.close()

        // Drops the first 16 bytes, which are a header.
        var decrypted = copyRange(16, bytes, -1)

        if (decrypted.isNotEmpty()) {
            // Only the first 16 bytes after the header (or all of a shorter payload) are XORed with
            // the key. The rest is copied unchanged.
            for (i in 0 until minOf(16, decrypted.size)) {
                decrypted[i] = (decrypted[i].toInt() xor keyBytes!![i].toInt(16).toByte().toInt()).toByte()
            }
        }

        val oldFile = file.absolutePath
        val extension = file.extension
        // rpgmvp becomes png, rpgmvm becomes m4a, and rpgmvo becomes ogg. An extension ending in
        // "_" loses that character, so "png_" becomes "png". Any other extension becomes
        // "unknown". Only the extension at the end of the path is replaced.
        val newFile = oldFile.removeSuffix(extension) + when (extension.lowercase(Locale.getDefault())) {
            "rpgmvp" -> "png"

            "rpgmvm" -> "m4a"

            "rpgmvo" -> "ogg"

            else -> {
                if (extension.endsWith("_")) {
                    extension.substring(0, extension.length - 1)
                } else {
                    "unknown"
                }
            }
        }

        File(newFile).writeBytes(decrypted)

        // The source file is deleted only after the new file has been written.
        file.delete()
    }

    fun decryptProject(path: String, type: String): Boolean {
        try {
            // www/data where the game has it, else data at the top (MZ, and MV laid out without www/).
            val systemJsonFile = File(mvDataFolder(path), "System.json")
            val jObject = JSONObject(systemJsonFile.readText())
            // A missing key and the literal "null" both give "null", so both count as not
            // encrypted and return true.
            encryptionKey = jObject.optString("encryptionKey", "null")

            if (encryptionKey.isEmpty() || encryptionKey == "null") {
                return true
            }

            buildKeyBytes()

            val files = File(path).walk()

            for (file in files) {
                when (file.extension) {
                    "rpgmvp", "rpgmvm", "rpgmvo" -> decryptFile(file)
                }
                // Also handles extensions ending in "_". The three rpgmv extensions never end in
                // "_", so no file is decrypted twice.
                if (file.extension.endsWith("_")) {
                    decryptFile(file)
                }
            }

            // Rewrites only the exact compact form with a trailing comma. Flags written any other
            // way stay unchanged.
            val newJson = systemJsonFile.readText()
                .replace("\"hasEncryptedImages\":true,", "\"hasEncryptedImages\":false,")
                .replace("\"hasEncryptedAudio\":true,", "\"hasEncryptedAudio\":false,")

            systemJsonFile.writeText(newJson)

            return true
        } catch (e: Exception) {
            e.printStackTrace()

            val exceptionMsg = "Decryption failed: ${Log.getStackTraceString(e)}"
            val application = JoiPlay.appContext!!

            Log.d("JoiPlay", exceptionMsg)

            CoroutineScope(Dispatchers.IO).launch(LogUtils.LogExceptionHandler()) {
                LogUtils.writeLog(application, exceptionMsg)
            }

            // Files converted before the failure stay converted, because their originals are
            // already deleted.
            return false
        }
    }

    /**
     * Copies bytes from start. A negative start is treated as 0, and a negative length means up to
     * the end. For example, start 16 with 100 bytes gives 84 bytes.
     */
    fun copyRange(start: Int, source: ByteArray, length: Int): ByteArray {
        var start_ = start
        if (start_ < 0) start_ = 0

        var len_ = length

        if (len_ < 0) len_ = source.size - start_

        val range = ByteArray(len_)

        val end = start_ + len_

        var i = start_

        var j = 0

        while (i < end) {
            // Source ran out early: trim the result to what was copied
            if (source.size <= i) return copyRange(0, range, j)

            range[j] = source[i]

            j += 1
            i += 1
        }

        return range
    }

    /**
     * Reads the _data column of the first row. Returns null when there is no row or on any
     * exception. The cursor is always closed.
     */
    fun queryDataPath(
        context: Context,
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        var cursor: Cursor? = null

        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
            )

            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } catch (_: Exception) {
            Log.d("RealPath", "Can not read _data")
        } finally {
            cursor?.close()
        }

        return null
    }

    fun getRealPath(context: Context, uri: Uri?): String? {
        var data: String? = null

        val uri_ = uri ?: return null

        // For example, "raw:/storage/a" becomes "/storage/a". This check comes before the document
        // and scheme checks.
        if (uri_.toString().startsWith("raw:/")) {
            val removePrefix = uri_.toString().removePrefix("raw:/")
            data = if (!removePrefix.startsWith("/")) "/${removePrefix}" else removePrefix
        } else {
            if (DocumentsContract.isDocumentUri(context, uri_)) {
                if ("com.android.externalstorage.documents" == uri_.authority) {
                    val docId = DocumentsContract.getDocumentId(uri_)
                    val split = docId.split((":"))
                    // Only the primary volume is resolved; other volumes leave null. For example,
                    // "primary:Download/a" becomes the external storage root plus "/Download/a".
                    if ("primary".equals(split[0], ignoreCase = true)) {
                        data = Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    }
                } else if ("com.android.providers.downloads.documents" == uri_.authority) {
                    val docId = DocumentsContract.getDocumentId(uri_)
                    // A numeric id is a row of the public downloads. Any other id, such as
                    // "msf:12" or "raw:/storage/...", is looked up through the document uri itself.
                    val contentUri = docId.toLongOrNull()?.let {
                        ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it)
                    } ?: uri_
                    data = queryDataPath(context, contentUri, null, null)
                } else if ("com.android.providers.media.documents" == uri_.authority) {
                    val docId = DocumentsContract.getDocumentId(uri_)
                    val split = docId.split((":"))
                    // For example, "image:42" queries Images with _id=42. Unknown kinds fall back
                    // to the external Files table.
                    val contentUri: Uri = when (split[0]) {
                        "video" -> {
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }

                        "audio" -> {
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }

                        "image" -> {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }

                        else -> {
                            MediaStore.Files.getContentUri("external")
                        }
                    }
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(split[1])
                    data = queryDataPath(context, contentUri, selection, selectionArgs)
                }
            } else if ("content".equals(uri_.scheme, ignoreCase = true)) {
                data = queryDataPath(context, uri_, null, null)
            } else if ("file".equals(uri_.scheme, ignoreCase = true)) {
                data = uri_.path
            } else if ("raw".equals(uri_.scheme, ignoreCase = true)) {
                data = uri_.path
            }
        }

        return data
    }
}
