/*
 * Runs a full demo against an in-process mock server. It builds a PKCE authorization URL, fetches
 * it without following the redirect, and reads the code and state from the Location header. It
 * then hands both to the CodeHandler and exchanges them for tokens, refreshes once, and finally
 * makes a password grant.
 */
package jetbrains.jetpass.client.oauth2

import javax.ws.rs.client.ClientBuilder
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow
import no.nav.security.mock.oauth2.MockOAuth2Server
import org.glassfish.jersey.client.ClientProperties

/**
 * Shows only the first and last 12 characters of a token.
 */
private fun short(token: String) = token.take(12) + "..." + token.takeLast(12)

// Runs the authorization-code job and a password grant against mock-oauth2-server on loopback.
fun main() {
  val server = MockOAuth2Server().apply { start() }
  // Redirects are not followed, so the response to the authorization URL keeps its Location header
  // with the code and state.
  val client = ClientBuilder.newClient().property(ClientProperties.FOLLOW_REDIRECTS, false)
  val tokenURI = server.tokenEndpointUrl("default").toUri()
  try {
    // With method "plain" the challenge sent is the verifier itself, so the same string must be
    // given to the token request.
    val verifier = "example-code-verifier-of-at-least-43-characters"
    val handler = OAuth2CodeFlow.Builder(client, server.authorizationEndpointUrl("default").toUri(), tokenURI)
      .clientId("example").scope("openid").redirectUri("http://localhost/callback").state("xyz")
      .codeChallenge(verifier).codeChallengeMethod("plain").build().codeHandler
    println("authorization URL: ${handler.authUri}")
    // The mock server answers the authorization GET with a redirect; location is that redirect
    // target.
    val redirect = client.target(handler.authUri).request().get().location
    println("redirect:          $redirect")
    // Splits the raw query into name-to-value pairs without URL-decoding the values.
    val back = redirect.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
    // handle refuses a state other than "xyz"; the secret and verifier are added before the token
    // flow is built.
    val flow = handler.handle(back.getValue("code"), back["state"]).clientSecret("secret").codeVerifier(verifier).build()
    println("access token:      ${short(flow.rawToken)}")
    println("refresh token:     ${flow.refreshToken}")
    // refreshTokenFlow is nullable; the !! assumes the server returned a refresh token.
    println("refreshed token:   ${short(flow.refreshTokenFlow!!.rawToken)}")
    val password = OAuth2ResourceOwnerFlow.Builder(client, tokenURI).clientId("example").clientSecret("secret")
      .username("alice").password("secret").scope("openid").build()
    println("password grant:    ${short(password.rawToken)}")
  } finally {
    client.close()
    server.shutdown()
  }
}
