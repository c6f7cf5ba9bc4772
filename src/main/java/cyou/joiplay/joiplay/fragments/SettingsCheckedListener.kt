package cyou.joiplay.joiplay.fragments

import android.widget.CompoundButton
import cyou.joiplay.joiplay.activities.MainActivity

class SettingsCheckedListener(
    private val fragment: SettingsFragment
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only the user switching it on acts: the toolbar is hidden and the lock screen opens in
        // setup mode. Switching off, or the screen showing the stored value, does nothing here.
        if (isChecked && buttonView.isPressed) {
            (fragment.requireActivity() as MainActivity).hideToolbar()

            (fragment.requireActivity() as MainActivity).navController.navigate(
                SettingsFragmentDirections.actionSettingsFragmentToLockScreenFragment(
                    enableSetup = true,
                )
            )
        }
    }
}
