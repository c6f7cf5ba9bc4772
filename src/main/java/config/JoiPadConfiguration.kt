package config

/** The HTML player's name for the gamepad settings the pad is set up with. */
typealias JoiPadConfiguration = settings.LaunchSettings
