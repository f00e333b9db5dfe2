/*
 * Runs WelnoRenConnection against a DocumentServer that each test starts on a free loopback port.
 * The server's data file is copied from stubs/server/users.txt with its version line rewritten.
 * Every connection call reports through a callback posted to the main looper. await starts the
 * call, then idles that looper until the callback hands over a value or 20 seconds pass. Servers
 * started during a test are collected in servers and stopped after it, even when the test fails
 * midway.
 */
package com.welnoren.android.paperscan.http

import android.os.Looper
import com.welnoren.android.paperscan.accounts.model.Account
import com.welnoren.android.paperscan.accounts.model.AccountDataEncryptor
import com.welnoren.android.paperscan.utils.LoginErrorType
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.DocumentServer

/** Login, organization and baskets against the stand-in document server on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class WelnoRenConnectionTest {
    private val servers = mutableListOf<DocumentServer>()

    @After
    fun stop() = servers.forEach { it.stop() }

    @Test
    fun loginReturnsTheServersOrganizationAndKeepsTheCookie() {
        val connection = WelnoRenConnection(account(startServer()))
        // The login callback gives a name and an error; packing them into one Pair lets await
        // return both at once, which are then destructured.
        val (organization, error) = await<Pair<String?, WelnoRenConnection.HttpException?>> { done ->
            connection.login { name, e -> done(name to e) }
        }
        assertNull(error)
        assertEquals("Acme", organization)
        // the server answers /organizations only to the session cookie of that login
        assertEquals("Acme", await<String?> { done -> connection.getOrganizationNameInternal { name, _ -> done(name) } })
    }

    @Test
    fun loginErrorsAreTyped() {
        val port = startServer()
        assertEquals(LoginErrorType.WRONG_ACCOUNT_DATA, loginError(account(port, password = "wrong")))
        // ServerSocket(0) takes a port the system just found free, and use closes it at once, so
        // nothing listens there and the connection attempt is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(LoginErrorType.CONNECTION_ERROR, loginError(account(closedPort)))
        // Only the version the server reports differs from the default 7.5.0, so the VERSION_ERROR
        // comes from the connection's check of that version alone.
        assertEquals(LoginErrorType.VERSION_ERROR, loginError(account(startServer(version = "6.5.1"))))
    }

    @Test
    fun basketsAreThoseOfTheAccountsOrganization() {
        val connection = WelnoRenConnection(account(startServer()))
        // before any login the handler is told once that nothing is set
        var calls = 0
        // Called before any login, the handler must be called exactly once, which the assertion on
        // calls checks after the await below has run the looper.
        connection.getBasketsInternal { _, _ -> calls++ }
        // The server lists cabinets only to a logged-in session, so getBaskets must get a session
        // itself for a list to come back here.
        val baskets = await<List<Any>?> { done -> connection.getBaskets { list, _ -> done(list) } }
        assertEquals(1, calls)
        // Each Basket is folded into one "id name tray" string, so the order of the list and all
        // three fields are compared in a single assertion.
        assertEquals(listOf("b1 Inbox tray_yellow", "b2 Invoices tray_blue"),
            baskets!!.map { it as Basket }.map { "${it.basketId} ${it.basketName} ${it.trayImageName}" })
    }

    @Test
    fun cancellingATokenLoginStopsIt() {
        // Organization, user and password are null; only an access token valid for one more day is
        // given, so the login has to go the token way.
        val ids = Account("http://127.0.0.1:${startServer()}/WelnoRen/Platform", null, null, null, "token-anna", LocalDateTime.now().plusDays(1))
        // cancel() runs on the object login returns, before await idles the main looper for the
        // first time, so the handler sees the cancellation and not the server's answer.
        val error = await<WelnoRenConnection.HttpException?> { done -> WelnoRenConnection(ids).login { _, e -> done(e) }.cancel() }
        assertEquals("Cancelled", error?.message)
    }

    @Test
    fun anUploadTakingMoreThanTenSecondsCompletes() {
        val connection = WelnoRenConnection(account(startServer()))
        assertNull(await<Any?> { done -> connection.login { _, e -> done(e) } })
        // a slow link: the server's answer arrives a few bytes at a time over 12 seconds
        val slow = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            slow.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val headers = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                // Skips the request body by its Content-Length (header name matched
                // case-insensitively), so the whole request is read before the answer starts.
                // ISO-8859-1 maps each byte to one char, so skipping chars skips exactly that many
                // bytes.
                input.skip(headers.first { it.startsWith("Content-Length", true) }.substringAfter(':').trim().toLong())
                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".forEach {
                    socket.getOutputStream().apply { write(it.code); flush() }
                    Thread.sleep(300)
                }
            }
        }
        val pdf = Files.createTempFile("scan", ".pdf").toFile().apply { writeText("%PDF-1.4") }
        val error = await<WelnoRenConnection.HttpException?> { done ->
            connection.uploadDocumentInternal(listOf(pdf.path), "http://127.0.0.1:${slow.localPort}/documents", { done(it) }, { _, _ -> })
        }
        slow.close()
        assertNull(error)
    }

    private fun loginError(account: Account) = await<LoginErrorType?> { done ->
        WelnoRenConnection(account).login { _, e -> done(e?.errorType) }
    }

    /**
     * Each server gets its own copy of the data file and its own upload folder. The multiline
     * regex replaces every line that starts with "version|", so any requested version replaces the
     * default. Port 0 lets the server pick a free port, which port() reports.
     */
    private fun startServer(version: String = "7.5.0"): Int {
        val data = Files.createTempFile("users", ".txt").toFile()
        data.writeText(File("stubs/server/users.txt").readText().replace(Regex("(?m)^version\\|.*$"), "version|$version"))
        val server = DocumentServer(0, Files.createTempDirectory("uploads"), data.toPath()).start()
        servers.add(server)
        return server.port()
    }

    companion object {
        fun account(port: Int, password: String = "secret") =
            Account("http://127.0.0.1:$port/WelnoRen/Platform", "acme", "peter", AccountDataEncryptor.encrypt(password), null, null)

        /** Runs [start] and idles the main looper (where the tasks report) until it hands a value. */
        fun <T> await(start: ((T) -> Unit) -> Unit): T {
            val result = mutableListOf<T>()
            start { result.add(it) }
            // If 20 seconds pass with no value, result.first() throws NoSuchElementException and
            // the test fails there instead of hanging.
            val end = System.currentTimeMillis() + 20_000
            while (result.isEmpty() && System.currentTimeMillis() < end) {
                // Robolectric runs work posted to the main looper only when it is idled. The short
                // sleep gives the background task time to post its callback between rounds.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return result.first()
        }
    }
}
