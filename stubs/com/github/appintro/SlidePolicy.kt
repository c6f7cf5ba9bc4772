// Stand-in for the AppIntro library (not served by any registry here): a slide that can hold the
// user back until its condition is met.
package com.github.appintro

interface SlidePolicy {
    val isPolicyRespected: Boolean
    fun onUserIllegallyRequestedNextPage()
}
