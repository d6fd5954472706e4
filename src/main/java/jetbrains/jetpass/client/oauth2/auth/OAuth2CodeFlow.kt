/*
 * Builds the authorization request for the OAuth2 code flow by handing "code" to the base flow and
 * adding an optional access_type parameter to the base parameters. The Builder collects the token
 * URI and access type, and build passes the builder to the private constructor. The codeHandler
 * getter pairs the auth URI and state with a token-exchange builder, so that the code returned
 * later can be traded for tokens at the token URI.
 */
package jetbrains.jetpass.client.oauth2.auth

import com.intellij.hub.auth.request.AuthRequestParameter.AccessType
import java.net.URI
import java.util.Locale
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap
import jetbrains.jetpass.client.oauth2.token.OAuth2CodeResponseFlow

class OAuth2CodeFlow private constructor(builder: Builder) :
    OAuth2AuthFlow(builder, "code") {

    private val tokenURI = builder.tokenURI
    private val accessType = builder.accessType

    /**
     * Each read creates a new CodeHandler and a new token-exchange builder with the client, token
     * URI, redirect URI and client id; no code is set on that builder here.
     */
    val codeHandler: CodeHandler
        get() = CodeHandler(
                OAuth2CodeResponseFlow.Builder(client, tokenURI)
                        .redirectUri(redirectUri)
                        .clientId(clientServiceId), authUri, state
        )

    override fun buildParams(): MultivaluedHashMap<String, String> {
        val params = super.buildParams()
        // Sends the access type enum name lowercased in the root locale; with no access type
        // set, null is passed through to param.
        param(params, "access_type", accessType?.name?.lowercase(Locale.ROOT))
        return params
    }


    class Builder(client: Client, authURI: URI, internal val tokenURI: URI) :
        OAuth2AuthFlow.Builder<OAuth2CodeFlow.Builder, OAuth2CodeFlow>(client, authURI) {

        internal var accessType: AccessType? = null

        fun accessType(accessType: AccessType): Builder {
            this.accessType = accessType
            return this
        }

        override fun build(): OAuth2CodeFlow {
            return OAuth2CodeFlow(this)
        }
    }
}
