// Stand-in for the innoextract service's callback interface (the service is not served by any
// registry here): progress, success and failure of one extraction.
package uk.co.armedpineapple.innoextract.service

interface ExtractCallback {
    fun onProgress(total_progress: Long, total: Long, file_progress: Long)
    fun onSuccess()
    fun onFailure(e: Exception)
}
