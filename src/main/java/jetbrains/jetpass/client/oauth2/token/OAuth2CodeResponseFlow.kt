/*
 * Exchanges an authorization code for tokens at the token URI and derives refresh-token flows from
 * the result. buildParams sends the authorization_code grant with the code, verifier, redirect URI
 * and scope. The refreshToken getter reads tokenData and caches a refresh token in the volatile
 * _refreshToken field. refresh also writes that field before loading new data through a refresh
 * flow. getRefreshTokenFlow builds each refresh flow from the client, token URI, client id and
 * secret.
 */
package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import com.intellij.hub.auth.oauth2.consumer.TokenLoader.TokenData
import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode
import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap

class OAuth2CodeResponseFlow private constructor(builder: Builder) :
    OAuth2TokenFlow(builder) {

    private val code = builder.code
    private val codeVerifier = builder.codeVerifier
    private val redirectUri = builder.redirectUri

    /**
     * Shared by refresh, which always overwrites it, and getRefreshToken, which fills it only
     * while it is null; volatile makes a write from one thread visible to reads on others.
     */
    @Volatile
    private var _refreshToken: String? = null

    val refreshTokenFlow: OAuth2RefreshTokenFlow?
        get() = getRefreshTokenFlow(refreshToken)

    val refreshToken: String?
        get() = getRefreshToken(tokenData)

    override fun buildParams(): MultivaluedHashMap<String, String> {
        val params = MultivaluedHashMap<String, String>()
        param(params, "grant_type", "authorization_code")
        param(params, "code", code)
        param(params, "code_verifier", codeVerifier)
        // toASCIIString percent-encodes any non-ASCII characters; a null URI is passed to param as
        // null.
        param(params, "redirect_uri", redirectUri?.toASCIIString())
        scope(params, "scope", scope, encodedScope)
        return params
    }

    /**
     * Data without a refresh token yields an OAuth2TokenLoadException with INVALID_GRANT instead
     * of a null result.
     */
    override fun refresh(data: TokenData): TokenData {
        val refreshToken = data.refreshToken

        var refreshed: TokenData? = null
        if (refreshToken != null) {
            _refreshToken = refreshToken
            // getRefreshTokenFlow returns null only for a null token, so the non-null assertion
            // holds inside this check.
            refreshed = getRefreshTokenFlow(refreshToken)!!.tokenData
        }

        return refreshed
            ?: throw OAuth2TokenLoadException(
                OAuthTokenErrorCode.INVALID_GRANT.createError("Unable to refresh expired token")
            )
    }

    // Remembers the first refresh token seen so later calls reuse it
    private fun getRefreshToken(currentData: TokenData): String? {
        var currentRefreshToken = _refreshToken
        if (currentRefreshToken == null) {
            currentRefreshToken = currentData.refreshToken
            if (currentRefreshToken != null) {
                _refreshToken = currentRefreshToken
            }
        }

        return currentRefreshToken
    }

    private fun getRefreshTokenFlow(token: String?): OAuth2RefreshTokenFlow? {
        return token?.let {
            appendSecret(
                OAuth2RefreshTokenFlow.Builder(client, tokenURI)
                    .clientId(clientServiceId)
            ).token(it).build()
        }
    }

    class Builder(client: Client, tokenURI: URI) :
        OAuth2TokenFlow.Builder<Builder, OAuth2CodeResponseFlow>(client, tokenURI) {

        internal var code: String? = null
        internal var redirectUri: URI? = null
        internal var codeVerifier: String? = null

        fun code(code: String?): Builder {
            this.code = code
            return this
        }

        fun redirectUri(redirectUri: URI?): Builder {
            this.redirectUri = redirectUri
            return this
        }

        /**
         * URI.create throws IllegalArgumentException for a malformed string; null clears the
         * redirect URI.
         */
        fun redirectUri(redirectUri: String?): Builder {
            this.redirectUri = if (redirectUri != null) URI.create(redirectUri) else null
            return this
        }

        fun codeVerifier(codeVerifier: String?): Builder {
            this.codeVerifier = codeVerifier
            return this
        }

        override fun build(): OAuth2CodeResponseFlow {
            return OAuth2CodeResponseFlow(this)
        }
    }
}
