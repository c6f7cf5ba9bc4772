// Stand-in for the innoextract service's interface (not served by any registry here).
package uk.co.armedpineapple.innoextract.service

import java.io.File

interface IExtractService {
    fun extract(toExtract: File, extractDir: File, callback: ExtractCallback)
}
