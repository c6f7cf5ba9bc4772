/*
 * Holds the lock screen's navigation arguments and rebuilds them from a Bundle.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

data class LockScreenFragmentArgs(
    val enableSetup: Boolean = false
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LockScreenFragmentArgs {
            // The class loader is set before the bundle is read.
            bundle.classLoader = LockScreenFragmentArgs::class.java.classLoader
            val __enableSetup : Boolean
            // A missing key yields false, the same as the constructor default.
            if (bundle.containsKey("enableSetup")) {
                __enableSetup = bundle.getBoolean("enableSetup")
            } else {
                __enableSetup = false
            }
            return LockScreenFragmentArgs(__enableSetup)
        }
    }
}
