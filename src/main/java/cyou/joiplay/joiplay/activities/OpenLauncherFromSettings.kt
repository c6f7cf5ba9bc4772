package cyou.joiplay.joiplay.activities

import androidx.fragment.app.Fragment
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.fragments.SettingsFragment
import cyou.joiplay.joiplay.fragments.SettingsFragmentDirections
import kotlin.jvm.internal.Ref

fun openLauncherFromSettings(
    topFragment: Ref.ObjectRef<Fragment>,
    activity: MainActivity
) {
    // Spins without pausing until a top fragment appears, blocking the calling thread meanwhile.
    while (topFragment.element == null) {
        topFragment.element = activity.getTopFragment(activity.supportFragmentManager)
    }
    if (topFragment.element !is LauncherFragment && topFragment.element is SettingsFragment) {
        // The check above matters because this action starts from the settings destination.
        activity.navController.navigate(
            SettingsFragmentDirections.actionSettingsFragmentToLauncherFragment2()
        )
    }
}
