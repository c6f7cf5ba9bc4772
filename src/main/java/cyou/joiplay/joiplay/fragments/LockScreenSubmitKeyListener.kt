/*
 * Handles taps on the keypad column that holds the submit key and the digits 1, 4 and 7.
 * Submitting hashes the entered password with SHA-256. The fragment's enableSetup argument then
 * decides whether the hash is stored as the new password or compared with the stored one. Both
 * paths use shared preferences named after the fragment's screenTag, so setup and check must use
 * the same tag. On success the main activity navigates onward, shows the matching toolbar and
 * tries to load a banner ad.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.view.View
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.AdUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils
import utils.AppConfigUtils
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.security.MessageDigest

class LockScreenSubmitKeyListener(
    private val fragment: LockScreenFragment,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // Submitting an entry shorter than passwordLength only shows a message and leaves
                // the field unchanged.
                if (fragment.passwordField.text.length < fragment.passwordLength) LauncherUtils.showMessage(
                    fragment.requireContext(),
                    fragment.requireView(),
                    R.string.password_must_contain_8_char,
                ) else {
                    val textToHash = fragment.passwordField.text.toString()
                    // toByteArray encodes the password as UTF-8 before it is hashed, so the same
                    // characters always give the same digest.
                    val bytes = MessageDigest.getInstance("SHA-256").digest(textToHash.toByteArray())
                    // The digest bytes are decoded as UTF-8 text; that text is what gets stored and compared
                    val hashedText = InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8).buffered().readText()
                    val enableSetup = fragment.navArgs.enableSetup

                    val preferencesName = fragment.screenTag
                    // Setup path: the new hash replaces any stored password, and the lockscreen
                    // app setting is saved as true, so later launches take the check path.
                    if (enableSetup) {

                        val preferences = fragment.requireContext().getSharedPreferences(
                            preferencesName,
                            Context.MODE_PRIVATE,
                        ).edit()

                        preferences.putString("password", hashedText)
                        // apply writes the edit in the background without blocking the tap
                        // handler.
                        preferences.apply()
                        val settings = JoiPlay.settings
                        settings.app["lockscreen"] = AppConfigUtils.primitiveOfBoolean(true)
                        SettingsFactory.save(settings)
                        JoiPlay.isInitialized = true

                        val activity = (fragment.requireActivity() as MainActivity)
                        activity.navController.navigate(R.id.action_lockScreenFragment_to_settingsFragment)
                        activity.showSettingsToolbar()

                        // Any exception from loading the banner is swallowed, so it cannot
                        // interrupt the navigation that has already happened.
                        try {
                            AdUtils.loadBanner(activity.mainBannerAdLay)
                        } catch (e: Exception) {
                        }
                    } else {
                        // Check path: access is granted only if the hash equals the text stored
                        // under "password" during setup with the same screenTag.
                        if(hashedText == fragment.requireContext().getSharedPreferences(
                                preferencesName,
                                Context.MODE_PRIVATE,
                            )
                                .getString(
                                    "password",
                                    "",
                                )
                        ) {
                            JoiPlay.isInitialized = true

                            val activity = (fragment.requireActivity() as MainActivity)
                            activity.navController.navigate(R.id.action_lockScreenFragment_to_launcherFragment)
                            activity.showLauncherToolbar()

                            try {
                                AdUtils.loadBanner(activity.mainBannerAdLay)
                            } catch (e: Exception) {
                            }
                        } else {
                            LauncherUtils.showMessage(
                                fragment.requireContext(),
                                fragment.requireView(),
                                R.string.password_is_wrong,
                            )
                        }
                    }
                }
            }

            // These digit keys use the same length cap as the submit check, so a full field holds
            // exactly passwordLength characters.
            1 -> {
                if (fragment.passwordField.text.length < fragment.passwordLength) fragment.passwordField.append("1")
            }
            2 -> {
                if (fragment.passwordField.text.length < fragment.passwordLength) fragment.passwordField.append("4")
            }
            else -> {
                if (fragment.passwordField.text.length < fragment.passwordLength) fragment.passwordField.append("7")
            }
        }
    }
}
