/*
 * Option values for authorization requests: how credentials are requested and the access type.
 */
package com.intellij.hub.auth.request

object AuthRequestParameter {
  enum class RequestCredentials {
    DEFAULT,
    REQUIRED,
    SKIP,
    SILENT
  }

  enum class AccessType {
    ONLINE,
    OFFLINE
  }
}
