/*
 * Makes Authorization headers: Basic from a username and password pair, or Bearer from an access
 * token.
 */
package com.intellij.hub.auth.request

import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.token.AccessToken
import java.util.Base64

class Header(val name: String, val value: String) {
  companion object {
    /**
     * Base64 of "username:password"; Kotlin's toByteArray encodes the pair as UTF-8.
     */
    fun authorization(token: BasicAuthToken): Header =
      Header("Authorization", "Basic " + Base64.getEncoder().encodeToString("${token.username}:${token.password}".toByteArray()))

    fun authorization(token: AccessToken): Header = Header("Authorization", "Bearer " + token.rawToken)
  }
}
