/*
 * Reads a Ren'Py .rpa archive and writes its files out. readIndex parses the header line, reads
 * the compressed index from the offset to the end of the file, inflates it and runs it through the
 * small Unpickler. It then turns the name-to-tuple lists into Entry values, removing the XOR key.
 * extract reads that index and then copies each entry's bytes from a second file handle, writing
 * the prefix first.
 */
package cyou.joiplay.joiplay.utilities

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.InflaterInputStream

/**
 * Ren'Py archives (.rpa, versions 2.0 and 3.0): a header line "RPA-3.0 <index offset> <key>" and,
 * at the offset, the zlib-compressed pickle of {name: [(offset, length, prefix)]}; in 3.0 offset
 * and length are XORed with the key.
 */
object RenPyArchive {
    /**
     * offset is absolute in the archive file. length counts the prefix bytes too, although those
     * are stored in the index, not at the offset.
     */
    class Entry(val offset: Long, val length: Long, val prefix: ByteArray)

    fun readIndex(archive: File): Map<String, Entry> {
        RandomAccessFile(archive, "r").use { raf ->
            val header = raf.readLine() ?: throw IOException("Empty archive")
            // Example header: "RPA-3.0 1f40 2a" gives an index offset of 0x1f40 (8000) and a key
            // of 0x2a (42). Both are read as hex.
            val parts = header.trim().split(" ")
            // For 2.0 the key is 0, because XOR with 0 leaves offsets and lengths unchanged. Any
            // other first word throws.
            val (indexOffset, key) = when (parts[0]) {
                "RPA-3.0" -> parts[1].toLong(16) to parts[2].toLong(16)
                "RPA-2.0" -> parts[1].toLong(16) to 0L
                else -> throw IOException("Not a Ren'Py archive: ${archive.name}")
            }
            // The index runs from the offset to the end of the file; nothing after it is expected.
            val compressed = ByteArray((raf.length() - indexOffset).toInt())
            raf.seek(indexOffset)
            raf.readFully(compressed)
            // The whole index is inflated into memory before it is parsed.
            val pickle = InflaterInputStream(compressed.inputStream()).readBytes()
            val index = Unpickler(pickle).load() as? Map<*, *> ?: throw IOException("Bad archive index")
            return index.entries.associate { (name, value) ->
                val first = (value as List<*>).first() as List<*>
                // The third tuple item is optional; when it is missing, the prefix is empty.
                val prefix = first.getOrNull(2) as? ByteArray ?: ByteArray(0)
                // Example with key 0x2a: a stored offset of 0x1f6a gives 0x1f6a xor 0x2a = 0x1f40.
                nameOf(name) to Entry((first[0] as Number).toLong() xor key, (first[1] as Number).toLong() xor key, prefix)
            }
        }
    }

    /**
     * Names can come out of the pickle as bytes (from _codecs.encode or the byte opcodes) or as
     * Strings; bytes are decoded as UTF-8.
     */
    private fun nameOf(name: Any?) = when (name) {
        is ByteArray -> String(name, Charsets.UTF_8)
        else -> name.toString()
    }

    /** Writes every file of the archive under [target]; names that would leave it are refused. */
    fun extract(archive: File, target: File) {
        // readIndex opens and closes its own handle; the data is read through the second handle
        // below.
        val index = readIndex(archive)
        RandomAccessFile(archive, "r").use { raf ->
            for ((name, entry) in index) {
                val out = File(target, name)
                // The separator is appended so that a folder "game2" doesn't count as being inside
                // "game". A name such as "../x" canonicalises outside the target and throws, after
                // the earlier entries have already been written.
                if (!out.canonicalPath.startsWith(target.canonicalPath + File.separator)) throw IOException("Entry outside the game folder: $name")
                out.parentFile?.mkdirs()
                // Example: with a length of 100 and a 3-byte prefix, 97 bytes are read at the
                // offset, and the file gets the 3 prefix bytes followed by those 97.
                val data = ByteArray((entry.length - entry.prefix.size).toInt())
                raf.seek(entry.offset)
                raf.readFully(data)
                out.outputStream().use {
                    it.write(entry.prefix)
                    it.write(data)
                }
            }
        }
    }

    /** The part of Python's pickle format the archive index uses (protocols 2 to 5). */
    private class Unpickler(private val data: ByteArray) {
        /**
         * Read position in data; every reader below advances it past what it consumed.
         */
        private var pos = 0
        private val stack = ArrayList<Any?>()
        /**
         * Stack sizes recorded at each MARK; popMark takes everything pushed above the most recent
         * one.
         */
        private val marks = ArrayList<Int>()
        /**
         * Memo slots by index, filled by the put opcodes and read back by the get opcodes.
         */
        private val memo = HashMap<Int, Any?>()

        /**
         * Unsigned byte, 0 to 255.
         */
        private fun byte() = data[pos++].toInt() and 0xff
        /**
         * Unsigned little-endian integer of n bytes: for example, bytes 0x34 0x12 give 0x1234. For
         * signed 4-byte BININT the caller narrows the result with toInt.
         */
        private fun le(n: Int): Long {
            var v = 0L
            for (i in 0 until n) v = v or ((data[pos + i].toLong() and 0xff) shl (8 * i))
            pos += n
            return v
        }
        private fun bytes(n: Int) = data.copyOfRange(pos, pos + n).also { pos += n }
        /**
         * Reads up to the newline and steps past it; used by the text opcodes INT, LONG and
         * GLOBAL.
         */
        private fun line(): String {
            val start = pos
            while (data[pos] != '\n'.code.toByte()) pos++
            return String(data, start, pos++ - start, Charsets.UTF_8)
        }
        /**
         * Removes the items above the latest mark from the stack and returns them in their
         * original order.
         */
        private fun popMark(): List<Any?> {
            val mark = marks.removeAt(marks.size - 1)
            val items = ArrayList(stack.subList(mark, stack.size))
            while (stack.size > mark) stack.removeAt(stack.size - 1)
            return items
        }
        private fun pop() = stack.removeAt(stack.size - 1)

        @Suppress("UNCHECKED_CAST")
        fun load(): Any? {
            while (true) {
                when (val op = byte()) {
                    // PROTO skips its version byte, and FRAME skips its 8-byte frame length,
                    // because the data is read straight through without frames.
                    0x80 -> pos++                                  // PROTO
                    0x95 -> pos += 8                               // FRAME
                    '}'.code -> stack.add(LinkedHashMap<Any?, Any?>())
                    ']'.code -> stack.add(ArrayList<Any?>())
                    ')'.code -> stack.add(emptyList<Any?>())
                    '('.code -> marks.add(stack.size)
                    'N'.code -> stack.add(null)
                    // NEWTRUE.
                    0x88 -> stack.add(true)
                    // NEWFALSE.
                    0x89 -> stack.add(false)
                    'K'.code -> stack.add(byte().toLong())
                    'M'.code -> stack.add(le(2))
                    'J'.code -> stack.add(le(4).toInt().toLong())
                    'I'.code -> stack.add(line().toLong())
                    'L'.code -> stack.add(line().removeSuffix("L").toLong())
                    // LONG1 is a little-endian two's-complement integer of n bytes. Example: n=2
                    // with bytes 0xff 0xff gives 0xffff; the top byte is negative, so 0x10000 is
                    // subtracted, giving -1.
                    0x8a -> {                                      // LONG1
                        val n = byte()
                        var v = 0L
                        for (i in 0 until n) v = v or ((data[pos + i].toLong() and 0xff) shl (8 * i))
                        // For n=8 the value already fills the Long, so no correction is needed.
                        if (n in 1..7 && data[pos + n - 1] < 0) v -= 1L shl (8 * n)
                        pos += n
                        stack.add(v)
                    }
                    'X'.code -> stack.add(String(bytes(le(4).toInt()), Charsets.UTF_8))
                    // SHORT_BINUNICODE, whose length is one byte.
                    0x8c -> stack.add(String(bytes(byte()), Charsets.UTF_8))
                    // BINUNICODE8, whose length is eight bytes.
                    0x8d -> stack.add(String(bytes(le(8).toInt()), Charsets.UTF_8))
                    'U'.code, 'C'.code -> stack.add(bytes(byte()))
                    'T'.code, 'B'.code -> stack.add(bytes(le(4).toInt()))
                    // BINBYTES8, whose length is eight bytes.
                    0x8e -> stack.add(bytes(le(8).toInt()))
                    'c'.code -> stack.add(line() + "." + line())   // GLOBAL
                    'R'.code -> {                                  // REDUCE: only _codecs.encode(text, "latin1") and bytes()
                        // The argument tuple is on top of the stack, with the callable from GLOBAL
                        // beneath it, so they are popped in that order.
                        val args = pop() as List<*>
                        val function = pop()
                        // Python 3 writes empty bytes at protocol 2 as __builtin__.bytes called with no arguments
                        if (function == "__builtin__.bytes" && args.isEmpty()) stack.add(ByteArray(0))
                        else if (function != "_codecs.encode") throw IOException("Unsupported pickle call $function")
                        else stack.add((args[0] as String).toByteArray(Charsets.ISO_8859_1))
                    }
                    't'.code -> stack.add(popMark())
                    // TUPLE1.
                    0x85 -> stack.add(listOf(pop()))
                    // TUPLE2 pops in reverse, so that a is the item that was pushed first.
                    0x86 -> { val b = pop(); val a = pop(); stack.add(listOf(a, b)) }
                    // TUPLE3, popped in reverse to restore the order of the items.
                    0x87 -> { val c = pop(); val b = pop(); val a = pop(); stack.add(listOf(a, b, c)) }
                    'a'.code -> { val v = pop(); (stack.last() as MutableList<Any?>).add(v) }
                    'e'.code -> { val items = popMark(); (stack.last() as MutableList<Any?>).addAll(items) }
                    's'.code -> { val v = pop(); val k = pop(); (stack.last() as MutableMap<Any?, Any?>)[k] = v }
                    'u'.code -> {
                        // SETITEMS: the items above the mark alternate key, value, key, value.
                        val items = popMark()
                        val map = stack.last() as MutableMap<Any?, Any?>
                        for (i in items.indices step 2) map[items[i]] = items[i + 1]
                    }
                    'q'.code -> memo[byte()] = stack.last()
                    'r'.code -> memo[le(4).toInt()] = stack.last()
                    // MEMOIZE takes the next free index, counting from 0 in the order of stores.
                    0x94 -> memo[memo.size] = stack.last()
                    'h'.code -> stack.add(memo[byte()])
                    'j'.code -> stack.add(memo[le(4).toInt()])
                    '.'.code -> return pop()
                    else -> throw IOException("Unsupported pickle opcode 0x${op.toString(16)}")
                }
            }
        }
    }
}
