/*
 * Restarts the application by hand and checks what its start does: stored plain-text credentials
 * are wiped, other preferences stay, the PDF path list is empty, and an "App_started" event goes
 * to the endpoint named by the "paperscan.ingestion" system property. A JDK `HttpServer` on
 * loopback stands in for that endpoint, parsing each request body as JSON into a queue.
 */
package com.welnoren.android.paperscan.application

import android.content.Context
import android.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PaperScanApplicationTest {

    @Test
    fun startsFromTheManifestClearsOldCredentialsAndReportsTheStart() {
        val events = LinkedBlockingQueue<JSONObject>()
        // Port 0 picks a free port, and a backlog of 0 uses the system default; the "/" context
        // takes every path, including /v2/track.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                events.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
                // A length of -1 sends the 200 with no body.
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        try {
            // The property must be set before `onCreate` runs again, since it names the endpoint
            // the event goes to.
            System.setProperty("paperscan.ingestion", "http://127.0.0.1:${server.address.port}/v2/track")
            val app = RuntimeEnvironment.getApplication()
            // the application Robolectric made from the manifest ran before the property was set:
            // store old plain-text values and start it once more, as a process start does
            app.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).edit().putString("Password", "p").commit()
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Password", "p").putString("Url", "u").putBoolean("keep", true).commit()
            assertTrue(app is PaperScanApplication)
            (app as PaperScanApplication).onCreate()

            assertTrue(app.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).all.isEmpty())
            val prefs = PreferenceManager.getDefaultSharedPreferences(app)
            assertFalse(prefs.contains("Password") || prefs.contains("Url"))
            assertTrue(prefs.getBoolean("keep", false))
            assertTrue(PaperScanApplication.filePdfPath.isEmpty())

            // `poll` waits up to 10 seconds for the event; if none came, `!!` fails the test.
            val event = events.poll(10, TimeUnit.SECONDS)!!
            assertEquals("App_started", event.getString("name"))
            val properties = event.getJSONObject("data").getJSONObject("baseData").getJSONObject("properties")
            assertEquals("Android", properties.getString("osName"))
            assertEquals(RuntimeEnvironment.getApiLevel().toString(), properties.getString("osApiLevel"))
            assertTrue(event.getJSONObject("tags").getString("ai.session.id").isNotEmpty())
        } finally {
            // The property is cleared and the server stopped even on failure, so other tests start
            // without them.
            System.clearProperty("paperscan.ingestion")
            server.stop(0)
        }
    }
}
