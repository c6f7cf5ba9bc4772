/*
 * Wraps a zip4j ZipFile holding a game package: load opens and validates the archive, getManifest
 * decodes manifest.json, and getIcon reads the image the manifest names. Calls must follow that
 * order, since getIcon reads the manifest cached by getManifest.
 */
package cyou.joiplay.joiplay.installer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import net.lingala.zip4j.ZipFile

class JGP {
    var zipFile: ZipFile? = null
    private var manifest: Manifest? = null

    class InvalidJGPException : Exception()
    class ManifestException : Exception()

    /**
     * A null path throws a plain Exception, while an unopenable or invalid archive throws
     * InvalidJGPException; the instance is returned for chaining.
     */
    fun load(path: String?) = apply {
        if (path == null) {
            throw Exception()
        }

        zipFile = try {
            ZipFile(path)
        } catch (e: Exception) {
            throw InvalidJGPException()
        }

        if (zipFile?.isValidZipFile != true) {
            throw InvalidJGPException()
        }
    }

    /**
     * Any read or decode failure, including a missing manifest.json that leaves an empty string to
     * parse, is logged and rethrown as ManifestException.
     */
    fun getManifest(): Manifest {
        try {
            manifest = zipFile?.run {
                getInputStream(getFileHeader("manifest.json"))
                    ?.bufferedReader()
                    ?.use { it.readText() }
            }.let {
                Json.decodeFromString<Manifest>(it ?: "")
            }
        } catch (e: Exception) {
            Log.d("JPG", Log.getStackTraceString(e))
            throw ManifestException()
        }

        return manifest ?: throw ManifestException()
    }

    fun getIcon(): Bitmap? {
        val header = zipFile?.getFileHeader(manifest?.icon)

        // Returns null when the stream cannot be decoded as a bitmap.
        return zipFile?.getInputStream(header)?.use { BitmapFactory.decodeStream(it) }
    }
}
