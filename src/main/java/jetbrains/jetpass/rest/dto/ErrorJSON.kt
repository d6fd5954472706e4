/*
 * Fields named as in an OAuth error answer; each may be absent.
 */
package jetbrains.jetpass.rest.dto

class ErrorJSON {
  var error: String? = null
  var error_description: String? = null
  var error_uri: String? = null
}
