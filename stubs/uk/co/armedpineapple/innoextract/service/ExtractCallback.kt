// Stand-in for the innoextract Android library's callback interface (the library is not served by
// any registry); only the members the app calls.
package uk.co.armedpineapple.innoextract.service

interface ExtractCallback {
    fun onProgress(total_progress: Long, total: Long, file_progress: Long)
    fun onSuccess()
    fun onFailure(e: Exception)
}
