// Stand-in for Play Core's SplitCompat (not served by any registry here). The app ships as one
// APK with no dynamic feature splits, so there is nothing to install and the call reports success.
package com.google.android.play.core.splitcompat

import android.content.Context

object SplitCompat {
    @JvmStatic
    fun install(context: Context): Boolean = true
}
