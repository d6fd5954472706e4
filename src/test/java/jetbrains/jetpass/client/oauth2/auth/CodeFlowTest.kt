/*
 * Tests the authorization-code flow against a mock server. The shared builder sets every
 * authorization option, and the test first checks the decoded query of the authorization URL. It
 * then follows that URL once to get a code, exchanges the code, and reads the recorded requests in
 * order to check each form. An expiry of 0 on the first token forces a refresh on the next read. A
 * second test checks that a forged state is refused.
 */
package jetbrains.jetpass.client.oauth2.auth

import com.intellij.hub.auth.request.AuthRequestParameter.AccessType
import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials
import java.net.URI
import java.net.URLDecoder
import javax.ws.rs.client.ClientBuilder
import no.nav.security.mock.oauth2.MockOAuth2Server
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback
import org.glassfish.jersey.client.ClientProperties
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CodeFlowTest {
  private val server = MockOAuth2Server().apply { start() }
  /**
   * Redirects stay unfollowed so the Location header holds the code and state.
   */
  private val client = ClientBuilder.newClient().property(ClientProperties.FOLLOW_REDIRECTS, false)

  /**
   * 43 characters, the shortest code verifier PKCE allows; with "plain" the expected
   * code_challenge equals it.
   */
  private val verifier = "v".repeat(43)
  private val builder = OAuth2CodeFlow.Builder(client, server.authorizationEndpointUrl("default").toUri(), server.tokenEndpointUrl("default").toUri())
    .clientId("app").scope("openid", "read write").encodedScope(true).redirectUri("http://localhost/callback").state("s1")
    .codeChallenge(verifier).codeChallengeMethod("plain").message("hi there").approval("FORCE")
    .credentials(RequestCredentials.DEFAULT).accessType(AccessType.OFFLINE)

  @AfterEach
  fun stop() {
    client.close()
    server.shutdown()
  }

  /**
   * Decodes each value once, so encoding a scope item before the whole query is encoded shows up
   * as one leftover layer.
   */
  private fun query(uri: URI) = uri.rawQuery.split("&").associate { it.split("=").let { (k, v) -> k to URLDecoder.decode(v, Charsets.UTF_8) } }

  /**
   * Takes the next recorded request and splits its form body into a set, so parameter order does
   * not matter.
   */
  private fun form() = server.takeRequest().body.readUtf8().split("&").toSet()

  @Test
  fun `code from the authorization URL is exchanged for a token that is refreshed`() {
    val handler = builder.build().codeHandler
    // No request_credentials key appears, so DEFAULT adds nothing. The item "read write" keeps its
    // own encoding after one decode, while the space between items is decoded. "FORCE" comes out
    // lowercased.
    assertEquals(mapOf("response_type" to "code", "client_id" to "app", "scope" to "openid read+write", "message" to "hi there",
      "redirect_uri" to "http://localhost/callback", "state" to "s1", "code_challenge" to verifier, "code_challenge_method" to "plain",
      "approval_prompt" to "force", "access_type" to "offline"), query(handler.authUri))
    val other = query(builder.approval("never").credentials(RequestCredentials.SILENT).build().authUri)
    // With approval "never", approval_prompt is left out, and SILENT is sent as "silent".
    assertEquals(null to "silent", other["approval_prompt"] to other["request_credentials"])

    val back = query(client.target(handler.authUri).request().get().location)
    val flow = handler.handle(back.getValue("code"), back["state"]).clientSecret("secret").codeVerifier(verifier).build()
    // The next issued token expires at once, so its expiry is already reached when it is read.
    server.enqueueCallback(DefaultOAuth2TokenCallback(expiry = 0))
    val expired = flow.tokenData
    server.takeRequest()
    // The exact set shows the client id and secret are not put in this form.
    assertEquals(setOf("grant_type=authorization_code", "code=${back["code"]}", "redirect_uri=http%3A%2F%2Flocalhost%2Fcallback",
      "code_verifier=$verifier"), form())

    val refreshToken = flow.refreshToken!!
    // Reading rawToken finds the token expired and loads a new one through the refresh grant
    // checked next.
    assertNotEquals(expired.rawAccessToken, flow.rawToken)
    assertEquals(setOf("grant_type=refresh_token", "refresh_token=$refreshToken"), form())
    // A token read through refreshTokenFlow differs from the one the flow now holds.
    assertNotEquals(flow.rawToken, flow.refreshTokenFlow!!.rawToken)
  }

  @Test
  fun `a state other than the one sent is refused`() {
    // The builder was built with state "s1", so "forged" fails the state check in handle.
    assertThrows<IllegalArgumentException> { builder.build().codeHandler.handle("code", "forged") }
  }
}
