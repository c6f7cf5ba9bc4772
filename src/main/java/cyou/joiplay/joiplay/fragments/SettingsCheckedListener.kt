package cyou.joiplay.joiplay.fragments

import android.widget.CompoundButton
import cyou.joiplay.joiplay.activities.MainActivity

class SettingsCheckedListener(
    private val fragment: SettingsFragment
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only switching on acts: the toolbar is hidden and the lock screen opens in setup mode.
        // Switching off does nothing here.
        if (isChecked) {
            (fragment.requireActivity() as MainActivity).hideToolbar()

            (fragment.requireActivity() as MainActivity).navController.navigate(
                SettingsFragmentDirections.actionSettingsFragmentToLockScreenFragment(
                    enableSetup = true,
                )
            )
        }
    }
}
