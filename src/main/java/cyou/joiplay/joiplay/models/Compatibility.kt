/*
 * Mutable compatibility record for a named, versioned item; implements java.io.Serializable.
 */
package cyou.joiplay.joiplay.models

import java.io.Serializable

class Compatibility(
  var name: String,
  var version: String,
  var type: String,
  var rating: String,
  var issues: String,
  var patch: String?,
  var id: Int) : Serializable
