/*
 * Builds a PIN lock screen from an inflated layout with ten numbered keypad buttons, a done key
 * and a delete key. Each button's clicks go to a listener object that receives this fragment. The
 * internal fields are exposed to those listeners. The navigation argument enableSetup picks which
 * hint text is shown, and the host activity's banner layout is hidden while the screen is in use.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.utilities.LauncherUtils

class LockScreenFragment : Fragment() {

    companion object {
        const val INITIAL_STATE = 0
    }

    internal val screenTag = "LockScreen"
    /**
     * Assigned in onCreateView; reading it before the view has been created throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var passwordField: MaterialTextView

    /**
     * The PIN has exactly this many digits: the keypad stops taking digits here and a shorter PIN
     * is refused.
     */
    internal val passwordLength = 8
    /**
     * Resolved lazily from the fragment's arguments on first access, so it is only usable once
     * those arguments are set; enableSetup is the only value read here.
     */
    internal val navArgs: LockScreenFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The window is configured before inflation, and requireActivity throws if the fragment is
        // not attached to an activity.
        LauncherUtils.configureWindow(requireActivity())

        val view = inflater.inflate(R.layout.fragment_lockscreen, container, false)
        val passwordHint: TextView = view.findViewById<MaterialTextView>(R.id.lockscreen_password_hint)
        passwordField = view.findViewById(R.id.lockscreen_password_view)
        val inputButtonPos0: ImageButton = view.findViewById(R.id.lockscreen_input_button_0)
        val inputButtonPos1: ImageButton = view.findViewById(R.id.lockscreen_input_button_1)
        val inputButtonPos2: ImageButton = view.findViewById(R.id.lockscreen_input_button_2)
        val inputButtonPos3: ImageButton = view.findViewById(R.id.lockscreen_input_button_3)
        val inputButtonPos4: ImageButton = view.findViewById(R.id.lockscreen_input_button_4)
        val inputButtonPos5: ImageButton = view.findViewById(R.id.lockscreen_input_button_5)
        val inputButtonPos6: ImageButton = view.findViewById(R.id.lockscreen_input_button_6)
        val inputButtonPos7: ImageButton = view.findViewById(R.id.lockscreen_input_button_7)
        val inputButtonPos8: ImageButton = view.findViewById(R.id.lockscreen_input_button_8)
        val inputButtonPos9: ImageButton = view.findViewById(R.id.lockscreen_input_button_9)
        val inputButtonDone: ImageButton = view.findViewById(R.id.lockscreen_input_button_done)
        val inputButtonDelete: ImageButton = view.findViewById(R.id.lockscreen_input_button_back)

        // For example, enableSetup true shows password_hint_setup, and false shows
        // password_hint_ask.
        passwordHint.setText(if (navArgs.enableSetup) R.string.password_hint_setup else R.string.password_hint_ask)

        // Every listener is handed this fragment so it can reach passwordField and the other
        // internal fields; the integer is passed to each listener exactly as written here.
        inputButtonPos0.setOnClickListener(DigitKeyListener(this, 0))
        inputButtonPos1.setOnClickListener(LockScreenSubmitKeyListener(this, 1))
        inputButtonPos2.setOnClickListener(LockScreenDeleteKeyListener(this, 1))
        inputButtonPos3.setOnClickListener(DigitKeyListener(this, 1))
        inputButtonPos4.setOnClickListener(LockScreenSubmitKeyListener(this, 2))
        inputButtonPos5.setOnClickListener(LockScreenDeleteKeyListener(this, 2))
        inputButtonPos6.setOnClickListener(DigitKeyListener(this, 2))
        inputButtonPos7.setOnClickListener(LockScreenSubmitKeyListener(this, 3))
        inputButtonPos8.setOnClickListener(LockScreenDeleteKeyListener(this, 3))
        inputButtonPos9.setOnClickListener(DigitKeyListener(this, 3))
        inputButtonDone.setOnClickListener(LockScreenSubmitKeyListener(this, 0))
        inputButtonDelete.setOnClickListener(LockScreenDeleteKeyListener(this, 0))
        // The delete key also takes a long press, which is handled by a separate listener from its
        // single click.
        inputButtonDelete.setOnLongClickListener(LockScreenBackspaceListener(this))

        // HIDE BANNER ON WHILE USING LOCKSCREEN
        val mainActivity = requireActivity() as MainActivity
        // The cast to MainActivity sits outside this block, so a host of any other type throws;
        // only reading or hiding the banner layout is guarded, and a failure there leaves the
        // banner as it was.
        try {
            val bannerLay = mainActivity.mainBannerAdLay
            bannerLay.visibility = View.GONE
        } catch (e: Exception) {
            // Do nothing since something is already set to null
        }
        // The returned view is not attached to container because attachToRoot is false; the
        // fragment manager attaches it.
        return view
    }
}
