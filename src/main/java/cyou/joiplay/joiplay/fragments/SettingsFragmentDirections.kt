/*
 * Builds the navigation actions that leave the settings screen: one to the lock screen carrying a
 * single enableSetup flag, and one to the launcher with no arguments.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cyou.joiplay.joiplay.R

class SettingsFragmentDirections private constructor() {
    data class ActionSettingsFragmentToLockScreenFragment(
        val enableSetup: Boolean = true
    ) : NavDirections {
        override val actionId: Int = R.id.action_settingsFragment_to_lockScreenFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // The key "enableSetup" must match the argument name the lock screen reads. The
                // flag is true when callers omit it.
                result.putBoolean("enableSetup", this.enableSetup)
                return result
            }
    }

    companion object {
        fun actionSettingsFragmentToLockScreenFragment(enableSetup: Boolean = true): NavDirections =
            ActionSettingsFragmentToLockScreenFragment(enableSetup)

        fun actionSettingsFragmentToLauncherFragment2(): NavDirections =
            ActionOnlyNavDirections(R.id.action_settingsFragment_to_launcherFragment2)
    }
}
