/*
 * Builds the form for the refresh-token grant. The Builder collects the refresh token and hands
 * itself to the private constructor, which copies the token out. Each buildParams call fills a
 * fresh map with the grant type, the token and any scope.
 */
package jetbrains.jetpass.client.oauth2.token

import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap

class OAuth2RefreshTokenFlow private constructor(builder: Builder) :
    OAuth2TokenFlow(builder) {

    /**
     * Null when token() was never called; param then leaves refresh_token out of the form.
     */
    private val refreshToken = builder.token

    /**
     * Refresh token grant: a new access token for the refresh token.
     */
    override fun buildParams(): MultivaluedHashMap<String, String> {
        val params = MultivaluedHashMap<String, String>()
        param(params, "grant_type", "refresh_token")
        param(params, "refresh_token", refreshToken)
        // Adds nothing when no scope was set.
        scope(params, "scope", scope, encodedScope)
        return params
    }

    class Builder(client: Client, tokenURI: URI) :
        OAuth2TokenFlow.Builder<Builder, OAuth2RefreshTokenFlow>(client, tokenURI) {

        internal var token: String? = null

        fun token(token: String): Builder {
            this.token = token
            return this
        }

        override fun build(): OAuth2RefreshTokenFlow {
            return OAuth2RefreshTokenFlow(this)
        }
    }
}
