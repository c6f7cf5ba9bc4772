package configloader

import config.ConfigLoader
import config.HtmlConfiguration
import config.JoiPadConfiguration
import java.io.File

/** The HTML player's entry points of config.ConfigLoader. */
fun loadConfigurationFile(configuration: HtmlConfiguration, file: File) =
    ConfigLoader.loadConfigurationFile(configuration, file)

fun loadHtmlSettings(configuration: HtmlConfiguration, settingsJson: String?) =
    ConfigLoader.loadHtmlSettings(configuration, settingsJson)

fun loadJoiPadSettings(configuration: JoiPadConfiguration, settingsJson: String?) =
    ConfigLoader.loadLaunchSettings(configuration, settingsJson)
