// Stand-in for the bound innoextract service (not served by any registry here). It hands the
// Inno Setup installer to the `innoextract` program where the machine has it (Debian's innoextract
// package) and reports failure where it has not.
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

    override fun extract(toExtract: File, extractDir: File, callback: ExtractCallback) {
        Thread {
            try {
                extractDir.mkdirs()
                val process = ProcessBuilder("innoextract", "-s", "-d", extractDir.absolutePath, toExtract.absolutePath)
                    .redirectErrorStream(true).start()
                process.inputStream.bufferedReader().forEachLine { }
                if (process.waitFor() != 0) throw IllegalStateException("innoextract failed")
                // Progress is reported once, after innoextract has finished, with the installer's
                // size given as the total, the overall progress and the file progress alike.
                callback.onProgress(toExtract.length(), toExtract.length(), toExtract.length())
                callback.onSuccess()
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }.start()
    }
}
