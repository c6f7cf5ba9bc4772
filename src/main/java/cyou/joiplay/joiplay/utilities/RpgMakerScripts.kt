/*
 * Converts the RPG Maker scripts file between its Ruby Marshal form and a folder of .rb files.
 * read decodes the outer array with Reader; unpack inflates each script's code into its own file
 * and records the order in the index file. repack reads the index back, deflates each file again
 * and encodes the array with write, which emits only the Marshal types that read accepts.
 */
package cyou.joiplay.joiplay.utilities

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * The scripts file of RPG Maker XP/VX/VX Ace (Data/Scripts.rxdata, .rvdata, .rvdata2): a Ruby
 * Marshal (4.8) array of [id, name, zlib-compressed code]. Unpacking writes each script as a .rb
 * file into a folder with an index (_scripts.txt: id, file, name) that keeps the order; repacking
 * reads them back.
 */
object RpgMakerScripts {
    /**
     * Tab-separated index lines: id, file name, name, and "E" or nothing. Their order gives the
     * script order.
     */
    private const val INDEX = "_scripts.txt"

    /**
     * name holds raw bytes. nameEncoded records whether the name carried an E or encoding instance
     * variable, so that write can give it the same wrapper again.
     */
    class Script(val id: Long, val name: ByteArray, val code: ByteArray, val nameEncoded: Boolean)

    fun findScriptsFile(gameFolder: File): File? {
        /**
         * Matches the "data" folder and the file names without regard to case, and looks only at
         * the top level of the game folder.
         */
        val data = gameFolder.listFiles()?.firstOrNull { it.isDirectory && it.name.equals("data", true) } ?: return null
        return data.listFiles()?.firstOrNull { it.isFile && it.name.lowercase() in listOf("scripts.rxdata", "scripts.rvdata", "scripts.rvdata2") }
    }

    fun unpack(scriptsFile: File, folder: File) {
        val scripts = read(scriptsFile.readBytes())
        folder.mkdirs()
        val index = StringBuilder()
        scripts.forEachIndexed { i, script ->
            val name = String(script.name, Charsets.UTF_8)
            // The zero-padded index keeps the files sorted in script order, and characters that
            // file systems reject become "_". Example: script 7 named "Game_Map/Ext" gives "007 -
            // Game_Map_Ext.rb".
            val fileName = "%03d".format(i) + " - " + name.replace(Regex("[\\\\/:*?\"<>|\\t\\r\\n]"), "_") + ".rb"
            // The code is stored zlib-compressed, so it is inflated here to plain source text.
            File(folder, fileName).writeBytes(InflaterInputStream(script.code.inputStream()).readBytes())
            index.append(script.id).append('\t').append(fileName).append('\t').append(name).append('\t').append(if (script.nameEncoded) "E" else "").append('\n')
        }
        File(folder, INDEX).writeText(index.toString())
    }

    /** Packs the folder back into the scripts file and removes the folder. */
    fun repack(folder: File, scriptsFile: File) {
        val scripts = File(folder, INDEX).readLines().filter { it.isNotBlank() }.map { line ->
            val fields = line.split('\t')
            // Each file is compressed again with a zlib DeflaterOutputStream, the form that unpack
            // inflates.
            val code = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(File(folder, fields[1]).readBytes()) } }.toByteArray()
            Script(fields[0].toLong(), fields[2].toByteArray(Charsets.UTF_8), code, fields.getOrNull(3) == "E")
        }
        scriptsFile.writeBytes(write(scripts))
        // Reached only if writing the scripts file did not throw, so a failed write leaves the
        // folder in place.
        folder.deleteRecursively()
    }

    fun read(bytes: ByteArray): List<Script> {
        val reader = Reader(bytes)
        // Marshal 4.8 data begins with the version bytes 4 and 8.
        if (reader.byte() != 4 || reader.byte() != 8) throw IOException("Not a Ruby Marshal 4.8 file")
        val list = reader.value() as List<*>
        return list.map { item ->
            val fields = item as List<*>
            val name = fields[1] as Str
            Script((fields[0] as Number).toLong(), name.bytes, (fields[2] as Str).bytes, name.encoded)
        }
    }

    fun write(scripts: List<Script>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(4); out.write(8)
        // The symbol :E is written in full once; later names link to it with ";" and symbol index
        // 0, because it is the only symbol this writer emits.
        var symbolWritten = false
        out.write('['.code); fixnum(out, scripts.size.toLong())
        for (script in scripts) {
            out.write('['.code); fixnum(out, 3)
            out.write('i'.code); fixnum(out, script.id)
            if (script.nameEncoded) {
                // The "I" wrapper: the raw string, one instance variable, :E, and then true.
                out.write('I'.code); rawString(out, script.name); fixnum(out, 1)
                if (symbolWritten) { out.write(';'.code); fixnum(out, 0) } else { out.write(':'.code); fixnum(out, 1); out.write('E'.code); symbolWritten = true }
                out.write('T'.code)
            } else {
                rawString(out, script.name)
            }
            rawString(out, script.code)
        }
        return out.toByteArray()
    }

    private fun rawString(out: ByteArrayOutputStream, bytes: ByteArray) {
        out.write('"'.code); fixnum(out, bytes.size.toLong()); out.write(bytes)
    }

    /**
     * Marshal fixnum encoding. Examples: 0 gives 00; 100 gives 105; -3 gives 0xf8; 300 gives 02 2c
     * 01; -300 gives fe d4 fe.
     */
    private fun fixnum(out: ByteArrayOutputStream, value: Long) {
        when {
            value == 0L -> out.write(0)
            value in 1..122 -> out.write((value + 5).toInt())
            value in -123..-1 -> out.write((value - 5).toInt() and 0xff)
            else -> {
                var n = 0
                var v = value
                val bytes = ArrayList<Int>()
                // Emits little-endian bytes until only zeros are left (or only 0xff for negative
                // values), with at most 4 bytes.
                while (n < 4 && !(if (value >= 0) v == 0L else v == -1L)) { bytes.add((v and 0xff).toInt()); v = v shr 8; n++ }
                out.write(if (value >= 0) n else -n and 0xff)
                bytes.forEach { out.write(it) }
            }
        }
    }

    /**
     * encoded is mutable because the wrapper's instance variables are read after the string
     * itself.
     */
    private class Str(val bytes: ByteArray, var encoded: Boolean = false)

    /** The part of Ruby Marshal the scripts file uses. */
    private class Reader(private val data: ByteArray) {
        private var pos = 0
        /**
         * Symbols in the order they first appeared; a ";" link refers to them by index.
         */
        private val symbols = ArrayList<String>()

        fun byte() = data[pos++].toInt() and 0xff

        fun fixnum(): Long {
            // Reads the first byte signed. Values of 5 to 127 and -5 to -128 carry the number
            // directly, offset by 5; 1 to 4 and -1 to -4 give a count of following bytes.
            val c = data[pos++].toInt()
            return when {
                c == 0 -> 0
                c in 5..127 -> (c - 5).toLong()
                c in -128..-5 -> (c + 5).toLong()
                // Example: 02 2c 01 gives 0x012c = 300.
                c > 0 -> { var v = 0L; for (i in 0 until c) v = v or (byte().toLong() shl (8 * i)); v }
                else -> { var v = -1L; for (i in 0 until -c) { v = v and (0xffL shl (8 * i)).inv(); v = v or (byte().toLong() shl (8 * i)) }; v }
            }
        }

        /**
         * Returns a new symbol and records it, or looks up an earlier symbol through a ";" link.
         */
        private fun symbol(): String = when (val t = byte()) {
            ':'.code -> String(bytes(fixnum().toInt()), Charsets.UTF_8).also { symbols.add(it) }
            ';'.code -> symbols[fixnum().toInt()]
            else -> throw IOException("Expected a symbol, got 0x${t.toString(16)}")
        }

        private fun bytes(n: Int) = data.copyOfRange(pos, pos + n).also { pos += n }

        fun value(): Any? = when (val t = byte()) {
            '0'.code -> null
            'T'.code -> true
            'F'.code -> false
            'i'.code -> fixnum()
            '"'.code -> Str(bytes(fixnum().toInt()))
            '['.code -> (0 until fixnum().toInt()).map { value() }
            ':'.code, ';'.code -> { pos--; symbol() }
            'I'.code -> {
                // The wrapped value comes first, and its instance variable pairs follow.
                val inner = value()
                repeat(fixnum().toInt()) {
                    val key = symbol()
                    val v = value()
                    // Marks the string when the key is E or encoding and the value is neither nil
                    // nor false; other instance variables are read and dropped.
                    if (inner is Str && (key == "E" || key == "encoding") && v != null && v != false) inner.encoded = true
                }
                inner
            }
            else -> throw IOException("Unsupported Marshal type 0x${t.toString(16)}")
        }
    }
}
