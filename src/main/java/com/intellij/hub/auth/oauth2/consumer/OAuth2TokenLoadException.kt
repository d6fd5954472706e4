/*
 * Failure of a token load, carrying the OAuth error code, HTTP status, optional description and
 * error URI; the message is "error: description", or just the error when there is no description.
 */
package com.intellij.hub.auth.oauth2.consumer

import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode

class OAuth2TokenLoadException(
  val error: String,
  val status: Int,
  val description: String?,
  val errorUri: String?,
  cause: Throwable? = null
) : Exception(if (description == null) error else "$error: $description", cause) {

  /**
   * Built from an enum error, so INVALID_GRANT with description "x" gives status 400 and message
   * "invalid_grant: x", with no error URI.
   */
  constructor(error: OAuthTokenErrorCode.TokenError) : this(error.code.code, error.code.status, error.description, null)
}
