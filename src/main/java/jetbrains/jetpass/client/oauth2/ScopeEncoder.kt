/*
 * Function object that encodes a raw scope string through ScopeUtil.encode.
 */
package jetbrains.jetpass.client.oauth2

import com.intellij.hub.auth.oauth2.token.ScopeUtil

internal object ScopeEncoder : (String) -> String {
  override fun invoke(rawScope: String): String = ScopeUtil.encode(rawScope)
}
