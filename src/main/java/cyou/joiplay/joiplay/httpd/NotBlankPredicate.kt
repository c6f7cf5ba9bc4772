/*
 * True for lines with any non-whitespace, so header reading stops at a blank line.
 */
package cyou.joiplay.joiplay.httpd

internal object NotBlankPredicate : (String) -> Boolean {
  override fun invoke(line: String): Boolean {
    return line.isNotBlank()
  }
}
