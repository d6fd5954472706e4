/*
 * Requests tokens with the resource owner password grant by sending the username, password, access
 * type and scope to the token URI. The Builder collects these values, and build passes the builder
 * to the private constructor. refreshToken reads the refresh token from the current token data on
 * each access and keeps no copy of its own.
 */
package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.request.AuthRequestParameter.AccessType
import java.net.URI
import java.util.Locale
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap

class OAuth2ResourceOwnerFlow private constructor(builder: Builder) :
    OAuth2TokenFlow(builder) {

    private val username = builder.username
    private val password = builder.password
    private val accessType = builder.accessType

    override fun buildParams(): MultivaluedHashMap<String, String> {
        val params = MultivaluedHashMap<String, String>()
        param(params, "grant_type", "password")
        param(params, "username", username)
        param(params, "password", password)
        // Locale.ROOT keeps the lowercased enum name the same under any default locale; without an
        // access type, null goes to param.
        param(params, "access_type", accessType?.name?.lowercase(Locale.ROOT))
        scope(params, "scope", scope, encodedScope)
        return params
    }

    val refreshToken: String?
        get() = tokenData.refreshToken

    class Builder(client: Client, tokenURI: URI) :
        OAuth2TokenFlow.Builder<Builder, OAuth2ResourceOwnerFlow>(client, tokenURI) {

        /**
         * These stay null unless their setter is called.
         */
        internal var username: String? = null
        internal var password: String? = null
        internal var accessType: AccessType? = null

        /**
         * Setters accept only non-null values, so a field can return to null only in a new
         * builder.
         */
        fun username(username: String): Builder {
            this.username = username
            return this
        }

        fun password(password: String): Builder {
            this.password = password
            return this
        }

        fun accessType(accessType: AccessType): Builder {
            this.accessType = accessType
            return this
        }

        override fun build(): OAuth2ResourceOwnerFlow {
            return OAuth2ResourceOwnerFlow(this)
        }
    }

}
