package com.intellij.hub.auth.oauth2.token

import java.net.URLEncoder

/**
 * URLEncoder form-encodes, so a space becomes "+", e.g. "read write" gives "read+write".
 */
object ScopeUtil {
  // URL-encodes one scope value, so spaces and reserved characters keep it one item of the list.
  fun encode(rawScope: String): String = URLEncoder.encode(rawScope, Charsets.UTF_8)
}
