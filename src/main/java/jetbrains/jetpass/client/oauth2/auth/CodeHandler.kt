package jetbrains.jetpass.client.oauth2.auth

import java.net.URI
import jetbrains.jetpass.client.oauth2.token.OAuth2CodeResponseFlow

/**
 * Sends the user to authUri and takes the code that comes back to the redirect URI.
 */
class CodeHandler(private val builder: OAuth2CodeResponseFlow.Builder, val authUri: URI, private val state: String?) {

    /**
     * Returns the token-flow builder with the code set; the caller adds its client secret and
     * builds the flow. A state other than the one sent is refused.
     */
    fun handle(code: String, state: String?): OAuth2CodeResponseFlow.Builder {
        // Null matches only null: if no state was sent, any returned state is refused, and the
        // reverse.
        require(state == this.state) { "State mismatch: expected ${this.state}, got $state" }
        return builder.code(code)
    }
}
