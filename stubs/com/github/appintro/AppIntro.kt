// Stand-in for the AppIntro library (not served by any registry here): an activity that shows the
// added slides one at a time with a Next/Done button. A slide that is a SlidePolicy holds the user
// on it until its policy is respected; Done on the last slide calls onDonePressed.
package com.github.appintro

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class AppIntro : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var position = 0
    private var doneText: CharSequence = "Done"
    private lateinit var nextButton: Button
    private val containerId = View.generateViewId()

    var isSystemBackButtonLocked = false
    /**
     * No Skip button is drawn in this stub, so this flag changes nothing; in AppIntro it shows or
     * hides the Skip button.
     */
    var isSkipButtonEnabled = true
    var transformer: AppIntroPageTransformerType? = null
        private set

    val currentSlide: Fragment? get() = slides.getOrNull(position)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nextButton = Button(this).apply { setOnClickListener { goToNextSlide() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(FrameLayout(this@AppIntro).apply { id = containerId }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(nextButton, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END })
        })
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!isSystemBackButtonLocked && position > 0) showSlide(position - 1)
            }
        })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (slides.isNotEmpty()) showSlide(0)
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
    }

    /**
     * This only stores the type: AppIntro applies the transformer to its ViewPager's page
     * animation, while this stub swaps slides with no animation.
     */
    fun setTransformer(type: AppIntroPageTransformerType) {
        transformer = type
    }

    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    fun setNavBarColor(color: Int) {
        window.navigationBarColor = color
    }

    fun setDoneText(text: CharSequence?) {
        doneText = text ?: doneText
        if (slides.isNotEmpty()) updateButton()
    }

    /** Next, or Done on the last slide; a SlidePolicy slide that is not respected keeps the user on it. */
    fun goToNextSlide() {
        val slide = currentSlide
        if (slide is SlidePolicy && !slide.isPolicyRespected) {
            slide.onUserIllegallyRequestedNextPage()
            return
        }
        if (position < slides.size - 1) showSlide(position + 1) else onDonePressed(slide)
    }

    open fun onDonePressed(currentFragment: Fragment?) {}

    private fun showSlide(index: Int) {
        position = index
        supportFragmentManager.beginTransaction().replace(containerId, slides[index]).commitNow()
        updateButton()
    }

    private fun updateButton() {
        nextButton.text = if (position == slides.size - 1) doneText else "Next"
    }
}
