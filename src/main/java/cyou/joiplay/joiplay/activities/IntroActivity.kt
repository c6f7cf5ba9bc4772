/*
 * First-run introduction made of image slides with a title and text, then terms of service and
 * privacy policy pages, then a storage slide. Back is locked and Skip is hidden, so Done on the
 * last slide is the only way forward. Done saves an Intro flagged true, opens MainActivity and
 * finishes this activity.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.github.appintro.AppIntroPageTransformerType
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.fragments.PrivacyPolicyFragment
import cyou.joiplay.joiplay.fragments.TOSFragment
import cyou.joiplay.joiplay.models.Intro
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.LauncherUtils

class IntroActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called after super.onCreate here, while FileManagerActivity calls it before.
        LauncherUtils.setupActivity(this)

        // One colour serves as the slide background, the status bar and the navigation bar.
        val bgColor = resources.getColor(R.color.youBackgroundColorDark)

        setTransformer(AppIntroPageTransformerType.Parallax(1.0, -1.0, 2.0))

        // With Back locked and Skip off, the user has to page through every slide, including the
        // two policy fragments, to reach Done.
        isSystemBackButtonLocked = true
        isSkipButtonEnabled = false

        setStatusBarColor(bgColor)
        setNavBarColor(bgColor)

        addSlide(
            AppIntroFragment.newInstance(
                title = resources.getString(R.string.intro1_title),
                description = resources.getString(R.string.intro1_desc),
                imageDrawable = R.drawable.icon,
                backgroundColor = bgColor
            )
        )

        addSlide(
            AppIntroFragment.newInstance(
                title = resources.getString(R.string.intro2_title),
                description = resources.getString(R.string.intro2_desc),
                imageDrawable = R.drawable.easy,
                backgroundColor = bgColor
            )
        )

        addSlide(
            AppIntroFragment.newInstance(
                title = resources.getString(R.string.intro3_title),
                description = resources.getString(R.string.intro3_desc),
                imageDrawable = R.drawable.games,
                backgroundColor = bgColor
            )
        )

        addSlide(
            AppIntroFragment.newInstance(
                title = resources.getString(R.string.intro4_title),
                description = resources.getString(R.string.intro4_desc),
                imageDrawable = R.drawable.cheat,
                backgroundColor = bgColor
            )
        )

        // The two policy pages sit between the feature slides and the final storage slide.
        addSlide(TOSFragment())

        addSlide(PrivacyPolicyFragment())

        addSlide(
            AppIntroFragment.newInstance(
                title = resources.getString(R.string.intro5_title),
                description = resources.getString(R.string.intro5_desc),
                imageDrawable = R.drawable.storage,
                backgroundColor = bgColor
            )
        )

        // Sets the label of the button shown on the last slide.
        setDoneText(resources.getString(R.string.ok))
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        // Stored before any navigation takes place.
        Intro(true).save()

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish removes the intro from the back stack, so Back in MainActivity does not return to
        // it.
        finish()
        super.onDonePressed(currentFragment)
    }
}
