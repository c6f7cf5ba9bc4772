package cyou.joiplay.joiplay.utilities

import java.net.URL

import kotlinx.coroutines.CoroutineScope

// Downloads the whole body at the given URL and decodes it as UTF-8.
fun typedRequest2(url: String): suspend CoroutineScope.() -> String = {
    URL(url).readText()
}
