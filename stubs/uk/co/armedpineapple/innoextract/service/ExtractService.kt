// Stand-in for the innoextract Android library's bound ExtractService (no registry serves it).
// The extraction is real: it hands the installer to Debian's `innoextract` program, counts the
// files it lists for the progress, and reports through ExtractCallback.
package uk.co.armedpineapple.innoextract.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.io.File

class ExtractService : Service(), IExtractService {
    inner class ServiceBinder : Binder() {
        val service: IExtractService get() = this@ExtractService
    }

    override fun onBind(intent: Intent?): IBinder = ServiceBinder()

    override fun extract(source: File, destination: File, callback: ExtractCallback) {
        try {
            val total = run(listOf("innoextract", "--list", source.absolutePath), null)
                .count { it.startsWith(" - ") }.toLong()
            var done = 0L
            run(listOf("innoextract", "--extract", "--output-dir", destination.absolutePath, source.absolutePath)) {
                if (it.startsWith(" - ")) {
                    done++
                    callback.onProgress(done, total, 0)
                }
            }
            callback.onSuccess()
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    private fun run(command: List<String>, onLine: ((String) -> Unit)?): List<String> {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().lineSequence().onEach { onLine?.invoke(it) }.toList()
        if (process.waitFor() != 0) {
            throw Exception("innoextract failed: " + lines.joinToString("\n"))
        }
        return lines
    }
}
