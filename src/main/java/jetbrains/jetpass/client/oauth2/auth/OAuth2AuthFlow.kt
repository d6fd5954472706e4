/*
 * Base for OAuth2 authorization-request flows. A self-typed builder collects the authorization
 * endpoint, request credentials, approval prompt, state, PKCE code challenge, message and redirect
 * URI. The flow copies these into read-only properties when it is constructed. Subclasses supply
 * the response type and may extend buildParams. authUri passes the endpoint and the result of
 * buildParams to queryParams each time it is read.
 */
package jetbrains.jetpass.client.oauth2.auth

import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials
import java.net.URI
import java.util.Locale
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap
import jetbrains.jetpass.client.oauth2.OAuth2Flow

/**
 * responseType is sent verbatim as the response_type query parameter.
 */
abstract class OAuth2AuthFlow protected constructor(builder: Builder<out Builder<*, *>, out OAuth2AuthFlow>, responseType: String) :
  OAuth2Flow(builder) {
  protected val responseType: String
  protected val authURI: URI
  protected val credentials: RequestCredentials
  protected val approvalPrompt: String?
  protected val state: String?
  protected val codeChallenge: String?
  protected val codeChallengeMethod: String?
  protected val message: String?
  protected val redirectUri: URI?

  abstract class Builder<B : Builder<B, Flow>, Flow : OAuth2AuthFlow> protected constructor(client: Client, authURI: URI) :
    OAuth2Flow.Builder<B, Flow>(client) {
    internal val authURI: URI
    // DEFAULT means no request_credentials parameter is emitted by buildParams.
    internal var credentialsRequest: RequestCredentials = RequestCredentials.DEFAULT
    // Only approval() writes this field, so it is always null, "auto" or "force".
    internal var approvalPromptValue: String? = null
    internal var state: String? = null
    internal var codeChallenge: String? = null
    internal var codeChallengeMethod: String? = null
    internal var message: String? = null
    internal var redirectUri: URI? = null

    init {
      this.authURI = authURI
    }

    @Suppress("UNCHECKED_CAST")
    fun credentials(credentialsRequest: RequestCredentials): B {
      this.credentialsRequest = credentialsRequest
      // The unchecked cast assumes each concrete builder passes itself as B, so chained calls keep
      // the subclass builder type.
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun state(state: String?): B {
      this.state = state
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun codeChallenge(codeChallenge: String?): B {
      this.codeChallenge = codeChallenge
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun codeChallengeMethod(codeChallengeMethod: String?): B {
      this.codeChallengeMethod = codeChallengeMethod
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun message(message: String?): B {
      this.message = message
      return this as B
    }

    // Only "auto" and "force" are accepted (case-insensitively); anything else clears the prompt
    @Suppress("UNCHECKED_CAST")
    fun approval(approvalPromptValue: String?): B {
      // Lowercasing makes the match case-insensitive, so "FORCE" is stored as "force" and "never"
      // is stored as null.
      val value = approvalPromptValue?.lowercase(Locale.getDefault())
      this.approvalPromptValue = when (value) {
        "auto" -> "auto"
        "force" -> "force"
        else -> null
      }
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun redirectUri(redirectUri: URI?): B {
      this.redirectUri = redirectUri
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun redirectUri(redirectUri: String?): B {
      // URI.create throws IllegalArgumentException for a malformed string; null clears any earlier
      // redirect URI.
      this.redirectUri = redirectUri?.let { URI.create(it) }
      return this as B
    }
  }

  /**
   * Parameters are added in a fixed order. Subclasses can override this method to add parameters,
   * and authUri picks up their changes.
   */
  protected open fun buildParams(): MultivaluedHashMap<String, String> = MultivaluedHashMap<String, String>().apply {
    param(this, "response_type", responseType)
    param(this, "client_id", clientServiceId)
    // Both the raw and the encoded scope inherited from OAuth2Flow are passed to the scope helper.
    scope(this, "scope", scope, encodedScope)
    param(this, "message", message)
    // toASCIIString percent-encodes non-ASCII characters in the redirect URI.
    param(this, "redirect_uri", redirectUri?.toASCIIString())
    param(this, "state", state)
    param(this, "code_challenge", codeChallenge)
    param(this, "code_challenge_method", codeChallengeMethod)
    param(this, "approval_prompt", approvalPrompt)
    param(this, "request_credentials",
      if (credentials == RequestCredentials.DEFAULT) null else credentials.name.lowercase(Locale.ROOT))
  }

  /**
   * authUri is recomputed on every read, so it reflects the current buildParams output.
   */
  val authUri: URI
    get() = queryParams(authURI, buildParams())

  /**
   * Builder values are copied once here, so later calls on the builder do not change an already
   * built flow.
   */
  init {
    this.responseType = responseType
    authURI = builder.authURI
    credentials = builder.credentialsRequest
    approvalPrompt = builder.approvalPromptValue
    state = builder.state
    codeChallenge = builder.codeChallenge
    codeChallengeMethod = builder.codeChallengeMethod
    message = builder.message
    redirectUri = builder.redirectUri
  }
}
