/*
 * Loads token data for Basic user credentials, failing with OAuth2TokenLoadException.
 */
package com.intellij.hub.auth.oauth2.consumer

import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.token.AccessToken

interface TokenLoader {
  @Throws(OAuth2TokenLoadException::class)
  fun loadAccessToken(auth: BasicAuthToken): TokenData

  /**
   * expiry is in epoch milliseconds.
   */
  class TokenData(val rawAccessToken: String, val refreshToken: String?, val expiry: Long) {
    /**
     * Wraps the raw string in a new AccessToken on every read.
     */
    val accessToken: AccessToken
      get() = AccessToken(rawAccessToken)

    /**
     * True once the clock reaches expiry, so an expiry of 0 is always expired.
     */
    val isExpired: Boolean
      get() = System.currentTimeMillis() >= expiry
  }
}
