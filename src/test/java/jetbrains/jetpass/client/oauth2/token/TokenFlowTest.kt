package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import com.intellij.hub.auth.request.AuthRequestParameter.AccessType
import java.net.ServerSocket
import java.net.URI
import java.util.Base64
import javax.ws.rs.client.ClientBuilder
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow.ClientAuth
import no.nav.security.mock.oauth2.MockOAuth2Server
import no.nav.security.mock.oauth2.http.OAuth2HttpResponse
import no.nav.security.mock.oauth2.http.route
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Tests token flows against a mock server with three canned routes: an OAuth error, an HTML 500
 * and a token with no refresh token. Each test builds a flow, reads tokenData, and inspects the
 * recorded requests or the thrown exception. Checks cover caching, reloading after expiry, client
 * authentication by header or form, error mapping, a missing secret and an unreachable endpoint.
 */
class TokenFlowTest {
  // Canned answers of the test's own, beside the server's real endpoints.
  private val server = MockOAuth2Server(
    answer("/error", 401, """{"error":"invalid_client","error_description":"bad secret","error_uri":"http://docs/err"}"""),
    answer("/broken", 500, "<html>down</html>"),
    answer("/bare", 200, """{"access_token":"a","expires_in":0}""")
  ).apply { start() }
  private val client = ClientBuilder.newClient()
  private val tokenURI = server.tokenEndpointUrl("default").toUri()

  /**
   * Answers every request on path with this status and body.
   */
  private fun answer(path: String, status: Int, body: String) = route(path) { OAuth2HttpResponse(status = status, body = body) }

  @AfterEach
  fun stop() {
    client.close()
    server.shutdown()
  }

  /**
   * A password-grant flow for alice; clientAuth and the endpoint can be swapped per test.
   */
  private fun passwordFlow(clientAuth: ClientAuth = ClientAuth.HEADER, tokenURI: URI = this.tokenURI) =
    OAuth2ResourceOwnerFlow.Builder(client, tokenURI).clientId("app").clientSecret("secret").clientAuth(clientAuth)
      .username("alice").password("pw").scope("openid", "profile").accessType(AccessType.OFFLINE).build()

  /**
   * Reads the next recorded form body as an unordered set of encoded pairs.
   */
  private fun form() = server.takeRequest().body.readUtf8().split("&").toSet()

  @Test
  fun `password grant gets a token and serves it again from the cache`() {
    val flow = passwordFlow()
    val data = flow.tokenData
    // No client id or secret appears, since HEADER sends them apart; the two scopes are joined by
    // a space, which the form encodes as "+".
    assertEquals(setOf("grant_type=password", "username=alice", "password=pw", "access_type=offline", "scope=openid+profile"), form())
    assertEquals(data.rawAccessToken, flow.rawToken)
    assertEquals(flow.rawToken, flow.token.rawToken)
    assertEquals("Bearer ${flow.rawToken}", flow.header.value)
    // A second read returns the same cached object rather than loading again.
    assertSame(data, flow.tokenData)
  }

  @Test
  fun `getToken loads a token for other user credentials and leaves the cached one alone`() {
    val flow = passwordFlow()
    val own = flow.tokenData
    // Loads a token for bob through the same flow.
    val other = flow.getToken(BasicAuthToken("bob", "pw2"))
    server.takeRequest()
    assert("username=bob" in form())
    assertNotEquals(own.rawAccessToken, other.rawAccessToken)
    // The cached data is still alice's, so getToken did not replace it.
    assertSame(own, flow.tokenData)
  }

  @Test
  fun `expired token is loaded again on the next read`() {
    // The first token issued expires at once.
    server.enqueueCallback(DefaultOAuth2TokenCallback(expiry = 0))
    val flow = passwordFlow()
    val expired = flow.tokenData
    // The read after an expired one loads a new token.
    assertNotEquals(expired.rawAccessToken, flow.rawToken)
    // The reloaded token has a normal expiry, so it stays cached.
    assertSame(flow.tokenData, flow.tokenData)
  }

  @Test
  fun `client credentials go in a Basic header or in the form`() {
    passwordFlow(ClientAuth.HEADER).tokenData
    val basic = server.takeRequest()
    // Same encoding as Header.authorization for BasicAuthToken("app", "secret").
    assertEquals("Basic " + Base64.getEncoder().encodeToString("app:secret".toByteArray()), basic.getHeader("Authorization"))

    passwordFlow(ClientAuth.FORM).tokenData
    val post = server.takeRequest()
    // FORM moves the client credentials into the body and sends no Authorization header.
    assertNull(post.getHeader("Authorization"))
    assert(post.body.readUtf8().split("&").containsAll(listOf("client_id=app", "client_secret=secret")))
  }

  @Test
  fun `error answers become OAuth2TokenLoadException`() {
    // The 401 JSON fields map one to one onto the exception's error, status, description and error
    // URI.
    val error = assertThrows<OAuth2TokenLoadException> { passwordFlow(tokenURI = server.url("/error").toUri()).tokenData }
    assertEquals(listOf("invalid_client", 401, "bad secret", "http://docs/err"), listOf(error.error, error.status, error.description, error.errorUri))
    val broken = assertThrows<OAuth2TokenLoadException> { passwordFlow(tokenURI = server.url("/broken").toUri()).tokenData }
    // A body that is not OAuth JSON gives "unknown_error", keeping the HTTP status of 500.
    assertEquals("unknown_error" to 500, broken.error to broken.status)
  }

  @Test
  fun `missing client secret fails when the token is loaded, not when the flow is built`() {
    val flow = OAuth2ResourceOwnerFlow.Builder(client, tokenURI).clientId("app").username("alice").password("pw").build()
    // Building without clientSecret succeeds; only loading the token throws, with this exact
    // message.
    assertEquals("Client Secret is undefined", assertThrows<IllegalStateException> { flow.tokenData }.message)
  }

  @Test
  fun `expired code token without refresh token is an invalid grant`() {
    // The /bare answer has expires_in 0 and no refresh_token.
    val flow = OAuth2CodeResponseFlow.Builder(client, server.url("/bare").toUri()).clientId("app").clientSecret("secret").code("c").build()
    flow.tokenData
    // The second read finds the token expired with nothing to refresh it, and gives
    // INVALID_GRANT's code.
    assertEquals("invalid_grant", assertThrows<OAuth2TokenLoadException> { flow.tokenData }.error)
  }

  @Test
  fun `unreachable token endpoint is a connection error`() {
    // Takes a free port and closes the socket at once, so nothing listens there when the flow
    // connects.
    val port = ServerSocket(0).use { it.localPort }
    val error = assertThrows<OAuth2TokenLoadException> { passwordFlow(tokenURI = URI("http://localhost:$port/token")).tokenData }
    // A refused connection maps to "connection_error" with status 400.
    assertEquals("connection_error" to 400, error.error to error.status)
  }
}
