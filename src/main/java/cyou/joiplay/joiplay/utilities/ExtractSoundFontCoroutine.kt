/*
 * Suspend wrapper that runs RTP.extractSoundFont for this RTP.
 */
package cyou.joiplay.joiplay.utilities

internal suspend fun RTP.extractSoundFontCoroutine(){
        RTP.extractSoundFont(this)

}
