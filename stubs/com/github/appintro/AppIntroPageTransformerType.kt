// Stand-in for the AppIntro library (not served by any registry here): the page transition kinds.
package com.github.appintro

/**
 * Only Parallax exists here. The library also offers Fade, Zoom and other kinds.
 */
sealed class AppIntroPageTransformerType {
    data class Parallax(
        val titleParallaxFactor: Double,
        val imageParallaxFactor: Double,
        val descriptionParallaxFactor: Double
    ) : AppIntroPageTransformerType()
}
