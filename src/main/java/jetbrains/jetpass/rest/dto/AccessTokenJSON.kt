/*
 * Fields named as in the token endpoint's JSON answer; each may be absent.
 */
package jetbrains.jetpass.rest.dto

class AccessTokenJSON {
  var access_token: String? = null
  var refresh_token: String? = null
  var expires_in: Int? = null
}
