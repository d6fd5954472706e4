/*
 * Obtains an OAuth2 access token by POSTing form parameters to a token endpoint. The client is
 * authenticated either with an Authorization header or by adding client_id and client_secret to
 * the form. The response body is read once as a string. It is then parsed with Jackson either as
 * an error object or as an access token. Transport, read and error-body failures are each turned
 * into an OAuth2TokenLoadException with a short error code and the HTTP status.
 */
package jetbrains.jetpass.client.oauth2

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import com.intellij.hub.auth.oauth2.consumer.TokenLoader
import com.intellij.hub.auth.oauth2.consumer.TokenLoader.TokenData
import com.intellij.hub.auth.request.Header
import javax.ws.rs.ProcessingException
import javax.ws.rs.client.Entity
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response.Status
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow.ClientAuth
import jetbrains.jetpass.rest.dto.AccessTokenJSON
import jetbrains.jetpass.rest.dto.ErrorJSON

class SimpleTokenLoader(private val tokenResource: WebTarget, private val params: MultivaluedMap<String, String>, private val clientAuth: ClientAuth) :
  TokenLoader {
  /**
   * Unknown JSON properties are ignored, so extra fields in token or error responses do not make
   * parsing fail.
   */
  private val objectMapper: ObjectMapper = ObjectMapper().apply { disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES) }

  @Throws(OAuth2TokenLoadException::class)
  override fun loadAccessToken(auth: BasicAuthToken): TokenData {
    var request = tokenResource.request(MediaType.APPLICATION_JSON_TYPE)
    when (clientAuth) {
      ClientAuth.HEADER -> request = with(Header.authorization(auth)) { request.header(name, value) }
      ClientAuth.FORM -> {
        // FORM mode writes the credentials into the shared params map, so they remain there for
        // later calls and are included in what logRequest receives; putSingle replaces earlier
        // values instead of appending.
        params.putSingle("client_id", auth.username)
        params.putSingle("client_secret", auth.password)
      }
    }
    OAuth2Flow.logRequest(tokenResource.uri, params)
    // The clock is read before sending, so the computed expiry is measured from the send time and
    // errs early.
    val now = System.currentTimeMillis()
    val response = try {
      request.post(Entity.form(params))
    } catch (ex: ProcessingException) {
      // No response exists here, so status 400 is reported in its place.
      throw OAuth2TokenLoadException("connection_error", Status.BAD_REQUEST.statusCode, ex.message, null, ex)
    }

    val body = try {
      response.readEntity(String::class.java)
    } catch (ex: Exception) {
      // The body is read before the status check, so error responses are also consumed as text.
      throw OAuth2TokenLoadException("parsing_error", response.status, ex.message, null, ex)
    }

    if (Status.OK.statusCode != response.status) {
      val error = try {
        objectMapper.readValue(body, ErrorJSON::class.java)
      } catch (e: Exception) {
        throw OAuth2TokenLoadException("unknown_error", response.status, e.message, null, e)
      }
      // If the error body has no "error" field, the HTTP reason phrase is used as the code.
      throw OAuth2TokenLoadException(error.error ?: response.statusInfo.reasonPhrase, response.status, error.error_description, error.error_uri)
    }

    val token: AccessTokenJSON = objectMapper.readValue(body, AccessTokenJSON::class.java)
    // A missing expires_in counts as 3600 seconds; for example, expires_in 600 gives now + 600000
    // ms. A null access_token throws IllegalStateException.
    return TokenData(checkNotNull(token.access_token) {
      "Hub returned empty response instead of auth token"
    }, token.refresh_token, now + (token.expires_in ?: 3600).toLong() * 1000)
  }
}
