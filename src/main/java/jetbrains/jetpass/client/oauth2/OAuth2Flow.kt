package jetbrains.jetpass.client.oauth2

import java.net.URI
import java.net.URLEncoder
import java.util.logging.Logger
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedMap

/**
 * Base of the authorization and token flows: holds the client, the client id and the scope that
 * every flow sends.
 */
abstract class OAuth2Flow protected constructor(builder: Builder<*, *>) {
  protected val client: Client = builder.client
  val clientServiceId: String? = builder.clientServiceId
  val scope: Array<out String> = builder.scope
  /**
   * When true, each scope item is URL-encoded before joining, so an item with a space stays one
   * item.
   */
  val encodedScope: Boolean = builder.encodedScope

  /**
   * B is the concrete builder, so every setter returns that subclass and chains without casts at
   * the call site.
   */
  abstract class Builder<B : Builder<B, Flow>, Flow : OAuth2Flow> protected constructor(internal val client: Client) {
    internal var clientServiceId: String? = null
    internal var scope: Array<out String> = emptyArray()
    internal var encodedScope = false

    /**
     * The cast holds only while each subclass passes itself as B.
     */
    @Suppress("UNCHECKED_CAST")
    fun clientId(clientId: String?): B {
      this.clientServiceId = clientId
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun scope(vararg scope: String): B {
      this.scope = scope
      return this as B
    }

    @Suppress("UNCHECKED_CAST")
    fun encodedScope(encodedScope: Boolean): B {
      this.encodedScope = encodedScope
      return this as B
    }

    abstract fun build(): Flow
  }

  // Null values are left out.
  protected fun param(params: MultivaluedMap<String, String>, name: String, value: String?) {
    if (value != null) params.add(name, value)
  }

  // One space-separated value; nothing when the scope is empty.
  protected fun scope(params: MultivaluedMap<String, String>, name: String, scope: Array<out String>, encodedScope: Boolean) {
    if (scope.isNotEmpty()) params.add(name, scope.joinToString(" ") { if (encodedScope) ScopeEncoder(it) else it })
  }

  protected fun queryParams(uri: URI, params: MultivaluedMap<String, String>): URI {
    // Names and values are form-encoded, and a name with several values repeats, e.g. "a=1&a=2".
    val query = params.entries.flatMap { (name, values) -> values.map { "${encode(name)}=${encode(it)}" } }.joinToString("&")
    // With no params, the URI comes back unchanged, with no trailing "?".
    if (query.isEmpty()) return uri
    // Joins an existing query with "&" instead of adding a second "?".
    return URI.create(uri.toASCIIString() + (if (uri.rawQuery == null) "?" else "&") + query)
  }

  companion object {
    private val LOG = Logger.getLogger(OAuth2Flow::class.java.name)

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    // Only the parameter names are logged: the values carry passwords and secrets.
    fun logRequest(uri: URI, params: MultivaluedMap<String, String>) {
      LOG.fine { "POST $uri with ${params.keys}" }
    }
  }
}
