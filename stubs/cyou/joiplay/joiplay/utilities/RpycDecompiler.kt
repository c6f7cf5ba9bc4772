// Stand-in for a Ren'Py compiled-script (.rpyc) decompiler.
// Reason: an .rpyc holds a pickle of Ren'Py's own Python AST classes; turning it back into .rpy
// source needs those classes and a per-statement source writer for every Ren'Py version, which no
// served package offers for the JVM and which would far outgrow the one menu action that calls it.
// This stand-in reads the file's header and refuses with a message, so the menu shows its error.
package cyou.joiplay.joiplay.utilities

import java.io.File
import java.io.IOException

object RpycDecompiler {
    fun decompile(file: File): String {
        val header = file.inputStream().use { input -> ByteArray(10).also { input.read(it) } }
        if (!String(header, Charsets.ISO_8859_1).startsWith("RENPY RPC2")) throw IOException("${file.name} is not a compiled Ren'Py script")
        throw IOException("Decompiling ${file.name} is not available in this build")
    }
}
