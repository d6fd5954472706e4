/*
 * Fetches OAuth2 access tokens from a token endpoint using the client ID and secret, and keeps the
 * last token in an atomic cache. The token, rawToken and header getters all read tokenData, which
 * loads a token on first use, reloads it once it has expired and stores it with compare-and-set.
 * Subclasses supply the request parameters through buildParams. Settings are copied from a Builder
 * at construction.
 */
package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.consumer.TokenHolder
import com.intellij.hub.auth.oauth2.consumer.TokenLoader
import com.intellij.hub.auth.oauth2.consumer.TokenLoader.TokenData
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.request.Header
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedMap
import jetbrains.jetpass.client.oauth2.OAuth2Flow
import jetbrains.jetpass.client.oauth2.SimpleTokenLoader

abstract class OAuth2TokenFlow protected constructor(
    builder: Builder<out Builder<*, *>, out OAuth2TokenFlow>) : OAuth2Flow(builder),
    TokenHolder<AccessToken> {
  protected val tokenURI: URI
  private val clientSecret: String?
  private val clientAuth: ClientAuth
  /** Local cache for the last received token */
  private val cache: AtomicReference<TokenData>

  /**
   * Each access creates a new loader, with parameters built fresh by buildParams.
   */
  val loader: TokenLoader
    get() = SimpleTokenLoader(client.target(tokenURI), buildParams(), clientAuth)

  private val basicAuthToken: BasicAuthToken
    get() {
      // These checks run only when a token has to be loaded, so a missing ID or secret fails at
      // the first fetch rather than at construction.
      if (clientServiceId == null) {
        throw IllegalStateException("Client ID is undefined")
      }
      if (clientSecret == null) {
        throw IllegalStateException("Client Secret is undefined")
      }
      return BasicAuthToken(clientServiceId, clientSecret)
    }

  override val token: AccessToken
    get() = tokenData.accessToken

  /**
   * Runs a separate resource-owner flow with the same endpoint, scope and client credentials,
   * using the given username and password; its result does not enter this flow's cache.
   */
  open fun getToken(token: BasicAuthToken): TokenData {
    return OAuth2ResourceOwnerFlow.Builder(client, tokenURI).scope(*scope).clientSecret(clientSecret).clientId(clientServiceId).clientAuth(
        clientAuth).username(token.username).password(token.password).build().tokenData
  }

  val rawToken: String
    get() = tokenData.rawAccessToken

  protected fun <B : Builder<B, F>, F : OAuth2TokenFlow> appendSecret(builder: B): B {
    return builder.clientSecret(clientSecret).clientAuth(clientAuth)
  }

  val tokenData: TokenData
    get() {
      val current = cache.get()
      var local = current
      if (local == null) {
        local = loader.loadAccessToken(basicAuthToken)
      } else if (local.isExpired) {
        local = refresh(local)
      } else {
        // is not expired
        return local
      }
      // try to set new token
      // if setting failed (means was refreshed by another thread) we retry
      return if (cache.compareAndSet(current, local)) local else tokenData
    }

  protected open fun refresh(data: TokenData): TokenData {
    // we do not use refresh token so simply refetch
    return loader.loadAccessToken(basicAuthToken)
  }

  open val header: Header
    get() = Header.authorization(token)

  protected abstract fun buildParams(): MultivaluedMap<String, String>

  enum class ClientAuth {
    HEADER,
    FORM
  }

  abstract class Builder<B : Builder<B, Flow>, Flow : OAuth2TokenFlow>
  protected constructor(client: Client, internal val tokenURI: URI) : OAuth2Flow.Builder<B, Flow>(client) {
    internal var clientSecret: String? = null
    /**
     * Header-based client authentication is the default when clientAuth is never called.
     */
    internal var clientAuth = ClientAuth.HEADER

    @Suppress("UNCHECKED_CAST")
    fun clientSecret(serviceSecret: String?): B {
      clientSecret = serviceSecret
      // The unchecked cast holds as long as each concrete builder passes its own type as B.
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun clientAuth(clientAuth: ClientAuth): B {
      this.clientAuth = clientAuth
      return this as B
    }
  }

  init {
    tokenURI = builder.tokenURI
    clientSecret = builder.clientSecret
    clientAuth = builder.clientAuth
    cache = AtomicReference()
  }
}
