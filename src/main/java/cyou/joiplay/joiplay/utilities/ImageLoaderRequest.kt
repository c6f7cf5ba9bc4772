package cyou.joiplay.joiplay.utilities

import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope

// Coroutine body started for an image request; the loader is not kept, so running it always fails.
fun imageLoaderRequest(imageLoader: ImageLoader): suspend CoroutineScope.() -> Unit = {
    throw NullPointerException()
}
