package cyou.joiplay.joiplay.utilities

/**
 * Has no members, so it is an empty class with only a default constructor.
 */
class PlaceholderUtils
