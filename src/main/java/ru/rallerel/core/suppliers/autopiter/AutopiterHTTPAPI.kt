/*
 * Sends SOAP 1.1 envelopes to one service URL through the Ktor client. It signs in once for a set
 * of credentials and sends the returned session cookie with later calls. ensureAuthorized runs
 * before every catalog and price request. call builds and posts the envelope, attaches the cookie
 * that sessions holds, and turns any non-2xx status into an exception. True/false answers are read
 * here with a streaming XML reader. List answers go to AutopiterXMLParser, and its failures are
 * renamed after the operation. authorizedFor and the session store together decide whether a new
 * sign-in is needed.
 */
package ru.rallerel.core.suppliers.autopiter

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.XmlStreaming

/**
 * SOAP 1.1 client of Autopiter. The password goes only into the Authorization body; later calls
 * carry the AuthCoocies cookie kept in sessions.
 */
class AutopiterHTTPAPI(
    private val httpClient: HttpClient,
    private val credentialSource: AutopiterCredentialSource,
    private val sessions: AutopiterSessionStore,
    private val serviceURL: String = AutopiterConfiguration.ServiceURL,
) : AutopiterAPI {
    /** Credentials the stored cookie was issued for; changed credentials authorize again. */
    private var authorizedFor: AutopiterCredentials? = null

    /**
     * Authorizes only when no cookie is stored for the current credentials, so search and price
     * calls after the first reuse the session.
     */
    override suspend fun ensureAuthorized() {
        // Credentials are read on every call, so edited logins take effect on the next request.
        val credentials = credentialSource.credentials()
        // A blank user ID or password fails before any network traffic.
        if (credentials.userID.isBlank() || credentials.password.isBlank()) {
            throw AutopiterException.MissingCredentials
        }
        // Both conditions must hold: the credentials equal those of the last successful sign-in,
        // and a cookie is still stored. A cookie cleared elsewhere, for example by isAuthorized,
        // forces a new sign-in.
        if (credentials == authorizedFor && sessions.authorizationCookie() != null) return
        // Old state is dropped before the request. A failed sign-in therefore leaves no stale
        // cookie, and call sends Authorization without a Cookie header.
        authorizedFor = null
        sessions.clearAuthorizationCookie()
        val response = call(
            "Authorization",
            "<UserID>${escape(credentials.userID)}</UserID>" +
                "<Password>${escape(credentials.password)}</Password><Save>true</Save>",
        )
        // Rejection is checked before the cookie is looked for. Reading the body here leaves the
        // response headers usable.
        if (!booleanResult(response, "Authorization")) throw AutopiterException.AuthorizationRejected
        // Only the first matching Set-Cookie header counts. Example: "AuthCoocies=abc; path=/" is
        // cut to "AuthCoocies=abc" and then to "abc". A missing header or an empty value throws.
        val token = response.headers.getAll(HttpHeaders.SetCookie).orEmpty()
            .map { it.substringBefore(';').trim() }
            .firstOrNull { it.startsWith("$CookieName=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotEmpty() }
            ?: throw AutopiterException.MissingAuthorizationCookie
        // authorizedFor is set last, so it names credentials only after the cookie has been saved.
        sessions.saveAuthorizationCookie(token)
        authorizedFor = credentials
    }

    /** A refused session is forgotten, so the next ensureAuthorized signs in again. */
    override suspend fun isAuthorized(): Boolean {
        // The check runs with whatever cookie is stored. On false, both the cookie and
        // authorizedFor are cleared.
        val authorized = booleanResult(call("IsAuthorization", ""), "IsAuthorization")
        if (!authorized) {
            authorizedFor = null
            sessions.clearAuthorizationCookie()
        }
        return authorized
    }

    override suspend fun findCatalog(number: String): List<AutopiterCatalogItem> {
        ensureAuthorized()
        // The article number is escaped. The whole body is read before parsing.
        val body = call("FindCatalog", "<Number>${escape(number)}</Number>").bodyAsText()
        return parsed("FindCatalog") { AutopiterXMLParser.catalogItems(body) }
    }

    override suspend fun getPrice(articleID: Long, searchCross: Int): List<AutopiterPriceItem> {
        ensureAuthorized()
        // articleID and searchCross are a Long and an Int, whose text has no markup characters, so
        // they go in unescaped.
        val body = call(
            "GetPriceId",
            "<ArticleId>$articleID</ArticleId><SearchCross>$searchCross</SearchCross>",
        ).bodyAsText()
        return parsed("GetPriceId") { AutopiterXMLParser.priceItems(body) }
    }

    /** Posts one SOAP envelope; a non-2xx status throws with its code before the body is read. */
    private suspend fun call(operation: String, parameters: String): HttpResponse {
        // When no cookie is stored, the request carries no Cookie header.
        val cookie = sessions.authorizationCookie()
        // The operation name is both the body element and the SOAPAction suffix. parameters are
        // inserted raw, so callers escape them.
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
            "<$operation xmlns=\"http://www.autopiter.ru/\">$parameters</$operation>" +
            "</soap:Body></soap:Envelope>"
        val response = httpClient.post(serviceURL) {
            // SOAP 1.1 wants the SOAPAction value in double quotes.
            header("SOAPAction", "\"http://www.autopiter.ru/$operation\"")
            cookie?.let { header(HttpHeaders.Cookie, "$CookieName=$it") }
            setBody(TextContent(envelope, ContentType.parse("text/xml; charset=utf-8")))
        }
        // Example: a 500 reply throws HTTPStatus(500) with the body unread.
        if (!response.status.isSuccess()) throw AutopiterException.HTTPStatus(response.status.value)
        return response
    }

    /** Reads the true/false text of <operation>Result; anything else is an unreadable answer. */
    private suspend fun booleanResult(response: HttpResponse, operation: String): Boolean {
        val xml = response.bodyAsText()
        val text = try {
            // Collecting starts at <operationResult> and appends text and CDATA until the matching
            // end tag. The loop stops at the first complete result.
            val reader = XmlStreaming.newReader(xml)
            var value: StringBuilder? = null
            var result: String? = null
            while (result == null && reader.hasNext()) {
                when (reader.next()) {
                    EventType.START_ELEMENT ->
                        if (reader.localName == "${operation}Result") value = StringBuilder()
                    EventType.TEXT, EventType.CDSECT -> value?.append(reader.text)
                    EventType.END_ELEMENT ->
                        if (reader.localName == "${operation}Result") result = value.toString().trim()
                    else -> Unit
                }
            }
            reader.close()
            result
        } catch (_: Exception) {
            null
        }
        // The match ignores case after trimming, so " True " gives true. A missing element, empty
        // text or "1" throws.
        return when (text?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> throw AutopiterException.InvalidSOAPResponse(operation)
        }
    }

    /** The parser's own failure is renamed after the SOAP operation. */
    private inline fun <T> parsed(operation: String, parse: () -> T): T =
        try {
            // Only InvalidSOAPResponse is renamed; every other exception passes through unchanged.
            parse()
        } catch (_: AutopiterException.InvalidSOAPResponse) {
            throw AutopiterException.InvalidSOAPResponse(operation)
        }

    /**
     * & is replaced first so the entities added later are not escaped twice. Example: "a<b&c"
     * becomes "a&lt;b&amp;c".
     */
    private fun escape(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

    private companion object {
        // This name is matched in Set-Cookie and sent back in Cookie, so it must stay exactly as
        // written.
        const val CookieName = "AuthCoocies"
    }
}
