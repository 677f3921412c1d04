/*
 * Checks how ApiClient reports failed calls, when it keeps or drops the token and role it saves,
 * and how AppState.refreshMe reacts to the server's answer. Each test points the "api_base_url"
 * preference at one of three targets: the ShopStubServer that AppTestBase starts, a throwaway JDK
 * HttpServer, or a port nothing listens on. Only after that does it build a client. Login state is
 * checked in two places: the app's preferences and the stub's token map, which is read while
 * holding the store's lock.
 */
package com.landanex.dijital

import com.landanex.dijital.network.ApiClient
import com.landanex.dijital.state.AppState
import com.landanex.dijital.stub.ShopStubServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** ApiClient's answers on failures, its keeping of the login, and AppState.refreshMe. */
class ApiClientTest : AppTestBase() {
    /**
     * This is a getter, so each use builds a new ApiClient, which sees the base URL and token the
     * preferences hold at that moment.
     */
    private val api get() = ApiClient(context)

    /**
     * commit() writes synchronously, so the next client built through api already reads the new
     * address.
     */
    private fun pointAt(url: String) = prefs.edit().putString("api_base_url", url).commit()

    /** A port on 127.0.0.1 that nothing listens on. */
    private fun closedPort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /**
     * Reads while holding the store's monitor, as inStore does; first throws if the seeded
     * customer email is missing.
     */
    private fun customer() = synchronized(store) { store.users.first { it.email == ShopStubServer.CUSTOMER_EMAIL } }

    @Test
    fun executeTurnsBadBodiesAndRefusedConnectionsIntoNotOk() {
        // This body is valid JSON sent with HTTP 503, and categories() must hand it back unchanged
        // despite the error status.
        val error = """{"ok":false,"message":"Bakımda","retry_after":30}"""
        // Port 0 lets the system pick a free port, read back through fake.address.port; a backlog
        // of 0 means the system default.
        val fake = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        fun answer(path: String, status: Int, body: String) = fake.createContext(path) { ex ->
            val bytes = body.toByteArray()
            // The length sent is the byte count rather than body.length, so the multibyte
            // characters in the 503 body arrive whole.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // An HTML body is not JSON, so the client must fall back to its own message, which names
        // the status 502.
        answer("/api/mobil/anasayfa", 502, "<html>Bad Gateway</html>")
        answer("/api/mobil/kategoriler", 503, error)
        fake.start()
        try {
            pointAt("http://127.0.0.1:${fake.address.port}")
            val notJson = runBlocking { api.home() }
            assertFalse(notJson.getBoolean("ok"))
            assertEquals("Sunucudan geçersiz yanıt (HTTP 502).", notJson.getString("message"))
            // JSONObject does not override equals, so the two objects are compared through
            // toString().
            assertEquals(JSONObject(error).toString(), runBlocking { api.categories() }.toString())
        } finally {
            // stop(0) shuts the fake down without waiting for open exchanges.
            fake.stop(0)
        }
        // With the fake gone, the connect to a closed port is refused, and the client must turn
        // that exception into ok=false.
        pointAt("http://127.0.0.1:${closedPort()}")
        val refused = runBlocking { api.home() }
        assertFalse(refused.getBoolean("ok"))
        assertTrue(refused.getString("message").startsWith("Bağlantı hatası"))
    }

    @Test
    fun loginStoresTokenOnlyOnOk() {
        // optBoolean gives false when "ok" is absent, so a reply without that key also passes.
        assertFalse(runBlocking { api.login(ShopStubServer.CUSTOMER_EMAIL, "yanlis") }.optBoolean("ok"))
        assertNull(api.token)
        loginCustomer()
        val token = api.token!!
        // The stub maps the saved token to the customer's id, so the stored token is the one the
        // server issued.
        assertEquals(customer().id, synchronized(store) { store.tokens[token] })
        assertEquals("customer", api.role)

        // A failing login while already logged in must not overwrite the saved customer token or
        // role.
        val refused = runBlocking { api.login(ShopStubServer.ADMIN_EMAIL, "yanlis") }
        assertFalse(refused.optBoolean("ok"))
        assertEquals(token, api.token)
        assertEquals("customer", api.role)
    }

    @Test
    fun logoutClearsLoginEvenWhenServerCallFails() {
        loginCustomer()
        val token = api.token!!
        // Repointing after login makes logout's server call fail with a refused connection.
        pointAt("http://127.0.0.1:${closedPort()}")
        runBlocking { api.logout() }
        assertNull(api.token)
        assertNull(api.role)
        assertFalse(api.isLoggedIn)
        // The request never reached the stub, so it still holds the token; only local state was
        // cleared.
        assertTrue(synchronized(store) { token in store.tokens })
    }

    @Test
    fun refreshMeDropsRefusedTokenAndFillsUserOnOk() {
        // Seeds a token the stub never issued, together with an admin role.
        prefs.edit().putString("api_token", "suresi-dolmus").putString("api_role", "admin").commit()
        val dead = AppState(ApiClient(context))
        // loggedIn is true from the stored token alone, before any server call.
        assertTrue(dead.loggedIn)
        runBlocking { dead.refreshMe() }
        assertFalse(dead.loggedIn)
        assertFalse(dead.isAdmin)
        // refreshMe removes the refused token from the preferences as well as from memory.
        assertNull(prefs.getString("api_token", null))

        loginCustomer()
        val state = AppState(ApiClient(context))
        // A new AppState has no userName until refreshMe fills it.
        assertNull(state.userName)
        runBlocking { state.refreshMe() }
        assertTrue(state.loggedIn)
        assertEquals(customer().name, state.userName)
        assertEquals(customer().email, state.userEmail)
    }
}
