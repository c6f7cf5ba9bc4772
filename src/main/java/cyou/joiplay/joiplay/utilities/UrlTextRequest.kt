package cyou.joiplay.joiplay.utilities

import java.net.URL

import kotlinx.coroutines.CoroutineScope

// Downloads the whole body at the given URL and decodes it as UTF-8.
fun urlTextRequest(url: String): suspend CoroutineScope.() -> String = {
    URL(url).readText()
}
