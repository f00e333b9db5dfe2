/*
 * Builds one JSON envelope per event and posts it with a single shared OkHttpClient. trackEvent
 * assembles the name, time, key, device tags and a data block whose properties merge the device
 * properties with the caller's, then sends the request from a coroutine in
 * PaperScanApplication.applicationScope rather than on the calling thread. init only forwards to
 * DeviceData.init.
 */
package com.welnoren.android.paperscan.application

import com.welnoren.android.paperscan.application.AppInsightsConstants.API_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.BASE_DATA_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.BASE_TYPE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.CONTENT_TYPE
import com.welnoren.android.paperscan.application.AppInsightsConstants.CONTENT_TYPE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.DATA_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.EVENT_DATA
import com.welnoren.android.paperscan.application.AppInsightsConstants.INGESTION_ENDPOINT
import com.welnoren.android.paperscan.application.AppInsightsConstants.INSTRUMENTATION_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.MEDIA_TYPE_JSON
import com.welnoren.android.paperscan.application.AppInsightsConstants.NAME_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.OKHTTP_3_CLIENT
import com.welnoren.android.paperscan.application.AppInsightsConstants.PROPERTIES_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.TAGS_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.TIME_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.VER_KEY
import com.welnoren.android.paperscan.utils.Log
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends usage events to the telemetry ingestion endpoint: each event carries the device tags
 * (DeviceData.eventData) and the device properties (DeviceData.paramData) plus its own.
 */
object EventTracking {

    private const val TAG = "EventTracking"

    /** The system property "paperscan.ingestion" points the events elsewhere (tests, local runs). */
    private val endpoint: String get() = System.getProperty("paperscan.ingestion") ?: INGESTION_ENDPOINT

    /**
     * One client for every event, so its connection pool and threads are reused.
     */
    private val client = OkHttpClient()

    @JvmStatic
    fun init() {
        DeviceData.init()
    }

    @JvmStatic
    fun trackEvent(name: String) = trackEvent(name, emptyMap())

    /**
     * The event name is written twice, at the top level and inside the base data. In
     * DeviceData.paramData + properties a key present in both keeps the caller's value: {"k" to
     * "a"} + {"k" to "b"} gives "k" = "b".
     */
    @JvmStatic
    fun trackEvent(name: String, properties: Map<String, String>) {
        val event = JSONObject()
            .put(NAME_KEY, name)
            .put(TIME_KEY, DeviceData.getDate())
            .put(API_KEY, INSTRUMENTATION_KEY)
            .put(TAGS_KEY, JSONObject(DeviceData.eventData))
            .put(DATA_KEY, JSONObject()
                .put(BASE_TYPE_KEY, EVENT_DATA)
                .put(BASE_DATA_KEY, JSONObject()
                    .put(VER_KEY, 2)
                    .put(NAME_KEY, name)
                    .put(PROPERTIES_KEY, JSONObject(DeviceData.paramData + properties))))
        // The body is the event's JSON text, built here on the caller's thread so the coroutine
        // only carries out the network call.
        val request = Request.Builder()
            .url(endpoint)
            .header(CONTENT_TYPE_KEY, CONTENT_TYPE)
            .tag(OKHTTP_3_CLIENT)
            .post(event.toString().toRequestBody(MEDIA_TYPE_JSON))
            .build()
        PaperScanApplication.applicationScope.launch {
            try {
                // execute blocks until the response arrives; the response is closed unread
                // whatever its status, so only a thrown exception, such as a connection failure,
                // reaches the log.
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.e(TAG, "event $name not sent: ${e.message}")
            }
        }
    }
}
