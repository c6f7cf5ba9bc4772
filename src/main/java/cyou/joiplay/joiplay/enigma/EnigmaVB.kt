/*
 * Extracts the files packed into a Windows executable into a target folder. findMagic scans the
 * executable for a four-byte marker, starting at the .enigma1 section when one is found.
 * readHeader then copies the entry table that follows into a temporary file, and readEntries
 * parses it with readFileEntry and readTypeInfo into one map per entry. extractEntry walks those
 * maps through the shared entryIterator, while each file's contents are read in order from the
 * executable's current position, so the calls must run in this sequence on one open file.
 */
package cyou.joiplay.joiplay.enigma

import android.util.Log

import struct.Struct

import cyou.joiplay.joiplay.utilities.FileUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.charset.Charset

class EnigmaVB(val path: String) {
  /**
   * Implemented in native code; readFileEntry passes it the raw name bytes and reads its result as
   * UTF-8.
   */
  external private fun decodeUTF16LE(bytes: ByteArray): ByteArray
  /**
   * Shared by extract and the recursive extractEntry calls: each folder takes its children off
   * this same iterator, so the table order decides the tree that is built.
   */
  var entryIterator: Iterator<Map<String, Any?>>? = null
  /**
   * Null when the path cannot be opened; extract then returns false at once.
   */
  val file = try {
    RandomAccessFile(path, "r")
  } catch (e: Exception) {
    null
  }
  val magicPattern = byteArrayOf(0x45, 0x56, 0x42, 0x00)
  /**
   * Compared against the last byte of each entry's signature, which readFileEntry unpacks as the
   * type.
   */
  val fileType = 2
  val folderType = 3
  /**
   * Largest entry table readHeader accepts, the scan window of findMagic and the chunk size used
   * when copying file contents.
   */
  val blockSize = 8388608
  val fileSignature: MutableList<Byte> = mutableListOf(0x00, 0x00, 0x00, 0x02)
  val folderSignature: MutableList<Byte> = mutableListOf(0x00, 0x00, 0x00, 0x03)

  fun extract(target: String): Boolean {
    if (file == null) return false
    // Only paths ending in exe, in any case, are tried.
    if (!path.lowercase().endsWith("exe")) return false
    try {
      if (!findMagic()) {
        file.close(); return false
      }
      val data = readHeader() ?: return false
      val entries = readEntries(data)
      entryIterator = entries.iterator()
      // Only the first entry is extracted here; when it is a folder, its recursive calls pull the
      // rest of the tree from the iterator.
      if (entryIterator?.hasNext() == true) {
        extractEntry(target, entryIterator?.next())
      }

      file.close()
      return true
    } catch (e: Exception) {
      file.close()
      Log.d("EnigmaVB", Log.getStackTraceString(e));
      return false
    }
  }

  fun readEntries(data: Map<String, Any?>): List<Map<String, Any?>> {
    val dataFile = data["data"] as RandomAccessFile
    val entries = mutableListOf<Map<String, Any?>>()
    // At least 44 bytes must remain for another entry; a null entry or any exception, such as an
    // unknown type from readTypeInfo, ends the list with what was parsed so far.
    while (dataFile.filePointer + 44 < dataFile.length()) {
      try {
        var fileEntry = readFileEntry(dataFile)
        var entryData = readTypeInfo(dataFile, fileEntry)
        // Merging the type info into the name map gives one map with name, object_counts, type and
        // the size fields.
        fileEntry = if (fileEntry == null || entryData == null) null else
          fileEntry + entryData
        if (fileEntry != null) {
          entries.add(fileEntry)
        } else break
      } catch (e: Exception) {
        break
      }
    }
    return entries
  }

  /**
   * Lists of different lengths, such as the partly filled posData early in a scan, never match.
   */
  fun sameBytes(data1: MutableList<Byte>, data2: MutableList<Byte>): Boolean {
    if (data1.size != data2.size) return false
    data1.forEachIndexed { index, byte ->
      if (byte != data2[index]) return false
    }
    return true
  }

  fun readHeader(): Map<String, Any?>? {
    val dataBuffer = ByteArray(16)
    file?.read(dataBuffer)
    // The first 16 bytes unpack as size, eight skipped bytes and objects_count.
    val headerData = Struct.unpack("<I8sI", bytesToChars(dataBuffer))

    val data = mutableMapOf<String, Any?>()
    data["size"] = headerData[0]
    data["objects_count"] = headerData[2]

    file?.read(ByteArray(11))
    // size also counts the 16-byte header and the 11 skipped bytes, so a size of 1027 leaves a
    // 1000-byte table; anything above blockSize is refused.
    val dataSize = (data["size"] as Long).toInt() - 16 - 11
    if (dataSize > blockSize) return null
    val blockData = ByteArray(dataSize)
    file?.read(blockData)

    // The table is parsed from its own RandomAccessFile so that the executable's pointer stays
    // where file data begins.
    val tableFile = File.createTempFile("enigma", ".data")
    tableFile.writeBytes(blockData)
    data["data"] = RandomAccessFile(tableFile, "r")
    // After these four bytes the executable's pointer sits on the first file's contents, which
    // extractEntry reads from there.
    file?.read(ByteArray(4))
    return data
  }

  fun findMagic(): Boolean {
    var read: Int
    var addr = FileUtils.PEGetSectionAddress(path, ".enigma1");
    Log.d("EnigmaVB", "Section address = " + addr);
    // Without the section the scan starts from the current position, the start of the file.
    if (addr != -1L) file?.seek(addr)
    val buf = ByteArray(blockSize)
    read = file?.read(buf) ?: 0
    // Kept across blocks, so a magic split over two blocks is still found.
    var matched = 0
    while (read > 0) {
      Log.d("EnigmaVB", "Readed a block")
      // Knuth-Morris-Pratt search for the magic pattern in the block
      var i = -1L
      if (blockSize != 0) {
        val prefix = IntArray(magicPattern.size)
        var k = 0
        for (j in 1 until magicPattern.size) {
          while (k > 0 && magicPattern[k] != magicPattern[j]) k = prefix[k - 1]
          if (magicPattern[k] == magicPattern[j]) k++
          prefix[j] = k
        }
        for (j in 0 until read) {
          while (matched > 0 && magicPattern[matched] != buf[j]) matched = prefix[matched - 1]
          if (magicPattern[matched] == buf[j]) matched++
          if (matched == magicPattern.size) {
            i = j - magicPattern.size + 1L
            break
          }
        }
      }
      if (i != -1L) {
        // rest is the number of bytes read past the start of the match, so seeking back by rest
        // leaves the pointer on the magic (i is negative when the magic began in the block
        // before).
        val rest = read - i
        file?.seek(file.filePointer - rest)
        break
      }
      read = file?.read(buf) ?: 0
    }
    // Reaching the end of data without a match returns false; after a match, read is still
    // positive.
    if (read == 0 || read == -1) return false
    Log.d("EnigmaVB", "Magic found at " + file?.filePointer)
    // The header starts 64 bytes after the magic, so these bytes are skipped before returning.
    val junk = ByteArray(64)
    file?.read(junk) // Hidden junk
    return true
  }

  fun readFileEntry(dataFile: RandomAccessFile): Map<String, Any?>? {
    if (dataFile.filePointer + 44 > dataFile.length()) return null
    val headBytes = ByteArray(3)
    // The three head bytes are the object count and one more byte, matching the H and c of the
    // format below.
    dataFile.read(headBytes)
    val entryData = mutableListOf<Byte>()
    val posData = mutableListOf<Byte>()
    val byteBuffer = ByteArray(1)
    // Two bytes are read here; only the second stays in byteBuffer and becomes the first byte of
    // the name.
    dataFile.read(byteBuffer)
    dataFile.read(byteBuffer)
    // Scans one byte at a time and keeps the last four bytes in posData until they match a file or
    // folder signature. Data that ends first holds no further entry.
    while (!sameBytes(posData, fileSignature) and !sameBytes(posData, folderSignature)) {
      if (posData.size > 3) posData.removeAt(0)
      posData.add(byteBuffer[0])
      entryData.add(byteBuffer[0])
      if (dataFile.read(byteBuffer) == -1) return null
    }
    // entryData now ends with the four signature bytes; dropping three and seeking back five puts
    // the pointer on the signature, so the four tail bytes read below are those bytes and the last
    // one, 2 or 3, unpacks as the type.
    entryData.removeAt(entryData.lastIndex)
    entryData.removeAt(entryData.lastIndex)
    entryData.removeAt(entryData.lastIndex)
    Log.d("EnigmaVB", "Name size = " + entryData.size)
    dataFile.seek(dataFile.filePointer - 5)
    // A signature right after the head leaves no name and ends parsing.
    if (entryData.isEmpty()) return null

    val nameBuffer = entryData.toByteArray()
    val tailBytes = ByteArray(4)
    dataFile.read(tailBytes)

    val buffer = (headBytes.toList() + nameBuffer.toList() + tailBytes.toList()).toByteArray()

    // H = object count, then the name bytes, B = type
    val formatString = "<Hc${nameBuffer.size}s3sB"

    val headerInfo = Struct.unpack(formatString, bytesToChars(buffer))

    // Process the parsed data
    val name = decodeUTF16LE(headerInfo[2] as ByteArray)
    return mapOf(
      "name" to name.toString(Charset.forName("UTF-8")),

      "object_counts" to headerInfo[0],

      "type" to headerInfo[4]
    )
  }

  private fun isWithin(base: File, child: File): Boolean {
    if (child == base) return true
    // The trailing separator keeps a sibling such as /data/ab from counting as inside /data/a.
    val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
    return child.path.startsWith(prefix)
  }

  fun bytesToChars(bytes: ByteArray): CharArray {
    // Each byte goes through its signed value, so bytes from 0x80 up become chars from U+FF80 up.
    return bytes.map { it.toInt().toChar() }.toCharArray()
  }

  fun readTypeInfo(dataFile: RandomAccessFile, entry: Map<String, Any?>?): Map<String, Any?>? {
    if (entry == null) return null
    // File info is 2+4+4+8+8+8+15+4 = 53 bytes; original_size is the second field and stored_size
    // the last.
    val fileFormat = "<2sI4sQQQ15sI"

    val folderFormat = "<37s"
    val format: String
    val size: Int
    when (entry["type"]) {
      fileType -> {
        format = fileFormat; size = 53
      }

      folderType -> {
        format = folderFormat; size = 37
      }

      else -> throw Exception("Unknown file type")
    }
    val junk = ByteArray(size)
    dataFile.read(junk)
    // File entries are followed by 12 further bytes, skipped only when more than 12 bytes remain.
    if (entry["type"] == fileType && dataFile.filePointer + 12 < dataFile.length()) {
      val possibleFolder = ByteArray(12)
      dataFile.read(possibleFolder) // Hidden junk
    }
    val typeInfo = Struct.unpack(format, bytesToChars(junk))

    return if (entry["type"] == fileType) {
      mapOf(
        "original_size" to typeInfo[1],

        "time1" to typeInfo[3],

        "time2" to typeInfo[4],

        "time3" to typeInfo[5],

        "reserved" to typeInfo[6],

        "stored_size" to typeInfo[7],
      )
    } else {
      mapOf("reserved" to typeInfo[0])
    }
  }

  fun extractEntry(targetPath: String, entry: Map<String, Any?>?) {
    if (entry == null) return
    var path = targetPath
    // The entry with this name stands for the target folder itself and adds nothing to the path.
    if (!(entry["name"] as String).contentEquals("%DEFAULT FOLDER%")) {
      path += File.separator + entry["name"]
    }

    val entryFile = File(path)
    // Both paths are canonicalised, so names with .. or links that resolve outside targetPath
    // throw and end the whole extraction.
    if (!isWithin(File(targetPath + File.separator).canonicalFile, entryFile.canonicalFile)) {
      throw Exception("Entry outside of target folder: ${entry["name"]}")
    }

    if (entry["type"] == fileType) {
      Log.d("EnigmaVB", "Extracting ${entryFile.path}")

      // Tries up to five times, but only on FileNotFoundException. Each try deletes and recreates
      // the file and reads the entry's data again from its start, so a failed try leaves no
      // partial data to append to. The fifth failure ends the whole extraction.
      val start = file?.filePointer ?: 0L
      retry@ for (i in 0..4) {
        try {
          val size = entry["stored_size"] as Long
          if (entryFile.exists()) entryFile.delete()
          entryFile.createNewFile()
          var current = 0
          // Whole blocks are copied while more than one block remains; with 20,000,000 bytes, two
          // 8,388,608-byte blocks are copied and the last read takes 3,222,784.
          while (current + blockSize < size) {
            val buffer = ByteArray(blockSize)
            file?.read(buffer)
            entryFile.appendBytes(buffer)
            current += blockSize
          }
          val buffer = ByteArray(size.toInt() - current)
          file?.read(buffer)
          entryFile.appendBytes(buffer)
          break@retry
        } catch (e: FileNotFoundException) {
          if (i == 4) throw e
          file?.seek(start)
          continue;
        }
      }
    } else {
      if (!entryFile.exists()) {
        entryFile.mkdirs()
      }
      // The folder's object_counts decides how many following entries are its children; each child
      // that is a folder takes its own children first.
      for (i in 0..<(entry["object_counts"] as Int)) {
        if (entryIterator?.hasNext() == true) {
          extractEntry(path, entryIterator?.next())
        }
      }
    }
  }

}
