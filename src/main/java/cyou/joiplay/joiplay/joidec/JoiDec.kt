/*
 * Kotlin front end to the native joidec archive library: init must load it before any other call,
 * password checks and file listing pass straight through, and extract turns the native integer
 * status into a Result.
 */
package cyou.joiplay.joiplay.joidec

object JoiDec {
  fun init() {
    System.loadLibrary("joidec")
  }

  interface ProgressListener {
    fun onProgress(progress: Int)
  }

  enum class Result(val errorCode: Int) {
    Success(0),
    ArchiveOpenError(-1),
    EntryReadError(-2),
    DataCopyError(-3),
    WriteError(-4),
    HasErrors(-5),
    Unknown(+1),
    ;

    companion object {
      fun forErrorCode(errorCode: Int): Result {
        // Codes with no matching entry fall back to Unknown, so -9 gives Unknown, and so does +1
        // itself.
        return Result.values().find { it.errorCode == errorCode } ?: Unknown
      }
    }
  }

  fun hasPassword(archive_path: String): Boolean {
    return archiveHasPassword(archive_path)
  }

  fun listFiles(archive_path: String, password: String): List<String> {
    // Native names come back as raw bytes and are decoded with the platform default charset.
    return archiveListFiles(archive_path, password).map { String(it) }
  }

  fun extract(archive_path: String, output_path: String, password: String, remove_prefix: String, progressListener: ProgressListener): Result {
    val errorCode = extractArchive(archive_path, output_path, password, remove_prefix, progressListener)
    return Result.forErrorCode(errorCode)
  }

  // Private native methods
  private external fun extractArchive(archivePath: String, outputPath: String, password: String, removePrefix: String, progressListener: ProgressListener): Int
  private external fun archiveHasPassword(archivePath: String): Boolean
  private external fun archiveListFiles(archivePath: String, password: String): Array<ByteArray>
}
