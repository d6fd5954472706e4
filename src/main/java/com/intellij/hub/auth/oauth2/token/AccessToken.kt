/*
 * Wraps a raw access-token string, which Header sends as a Bearer value.
 */
package com.intellij.hub.auth.oauth2.token

class AccessToken(val rawToken: String)
