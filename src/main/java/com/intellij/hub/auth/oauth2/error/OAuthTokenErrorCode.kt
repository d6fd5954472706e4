/*
 * Token error codes, each with its HTTP status; createError pairs one with an optional
 * description.
 */
package com.intellij.hub.auth.oauth2.error

enum class OAuthTokenErrorCode(val code: String, val status: Int) {
  INVALID_GRANT("invalid_grant", 400);

  fun createError(description: String?) = TokenError(this, description)

  class TokenError(val code: OAuthTokenErrorCode, val description: String?)
}
