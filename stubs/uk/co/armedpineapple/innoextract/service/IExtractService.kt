// Stand-in for the innoextract Android library's service interface; only the members the app calls.
package uk.co.armedpineapple.innoextract.service

import java.io.File

interface IExtractService {
    fun extract(source: File, destination: File, callback: ExtractCallback)
}
