/*
 * Holds the shared keys and values for the telemetry code. These are the property and tag names
 * that DeviceData writes into its two maps, along with JSON content-type values, the preferences
 * file and key names, and the character set and length used for generated user ids. Most are
 * compile-time constants. The two plain vals are computed once, when the object is first used.
 */
package com.welnoren.android.paperscan.application

import android.os.Build
import okhttp3.MediaType.Companion.toMediaTypeOrNull

object AppInsightsConstants {

    const val OKHTTP_3_CLIENT = "okhttp3-client"
    const val INGESTION_ENDPOINT = "https://westeurope-3.in.applicationinsights.azure.com/v2/track"
    const val INSTRUMENTATION_KEY = "YOUR_INSTRUMENTATION_KEY"
    const val API_KEY = "iKey"
    const val SHARED_PREFERENCES_KEY = "AppInsights"
    const val UNKNOWN = "Unknown"
    const val APPLICATION_INSIGHTS_EXPORTER = "ApplicationInsightsExporter"
    /**
     * Must be a val rather than const because Build.VERSION.RELEASE is read at runtime; on an OS
     * reporting 14 it is "Android 14".
     */
    val ANDROID_WITH_VERSION = "Android ${Build.VERSION.RELEASE}"
    const val ANDROID = "Android"
    const val CONTENT_TYPE_KEY = "Content-Type"
    const val CONTENT_TYPE = "application/json"
    const val TAGS_KEY = "tags"
    const val TIME_KEY = "time"
    const val NAME_KEY = "name"
    const val VER_KEY = "ver"
    const val DATA_KEY = "data"
    const val BASE_TYPE_KEY = "baseType"
    const val PROPERTIES_KEY = "properties"
    const val BASE_DATA_KEY = "baseData"
    /**
     * DeviceData.randomString picks each character independently from these 62 letters and digits.
     */
    const val ALLOWED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    /**
     * Twelve picks from 62 characters give 62^12 possible ids.
     */
    const val SUPPORT_USER_ID_LENGTH = 12
    /**
     * toMediaTypeOrNull returns null instead of throwing for a string it cannot parse, so the
     * declared type is nullable.
     */
    val MEDIA_TYPE_JSON = "application/json".toMediaTypeOrNull()
    const val MESSAGE_TYPE_KEY = "messageType"
    const val TIME_ZONE_OFFSET_KEY = "TimeZoneOffset"
    const val DEVICE_USER_ID_KEY = "UserID"
    const val DEVICE_USER_UUID_KEY = "UserUUID"
    /**
     * ISO 8601 zero-hour duration, returned for a zero offset instead of building the string.
     */
    const val ZERO_TIMEZONE = "PT0H"
    const val AI_OPERATION_ID_KEY = "ai.operation.id"
    const val AI_OPERATION_PARENT_ID_KEY = "ai.operation.parentId"
    const val USER_ID_KEY = "userId"
    const val EVENT_ID_KEY = "EventId"
    /**
     * DeviceData.createEventData puts the session, user, device and application values under these
     * ai.* keys.
     */
    const val AI_SESSION_ID_KEY = "ai.session.id"
    const val AI_USER_ID_KEY = "ai.user.id"
    const val EVENT_DATA = "EventData"
    const val EVENT_LOG = "EventLog"
    const val AI_INTERNAL_SDK_VERSION_KEY = "ai.internal.sdkVersion"
    const val AI_APPLICATION_VER_KEY = "ai.application.ver"
    const val AI_DEVICE_TYPE_KEY = "ai.device.type"
    const val AI_DEVICE_MODEL_KEY = "ai.device.model"
    const val AI_DEVICE_OS_VERSION_KEY = "ai.device.osVersion"
    /**
     * These plain names are the keys DeviceData.createParamData fills with app and OS details.
     */
    const val APP_NAMESPACE_KEY = "AppNamespace"
    const val APP_BUILD_KEY = "AppBuild"
    const val COUNTRY_CODE_KEY = "CountryCode"
    const val SDK_VERSION_KEY = "sdkVersion"
    const val LOCALE_KEY = "Locale"
    const val SCREEN_SIZE_KEY = "ScreenSize"
    const val OS_API_LEVEL_KEY = "osApiLevel"
    const val OS_BUILD_KEY = "osBuild"
    const val OS_VERSION_KEY = "osVersion"
    const val OS_NAME_KEY = "osName"
    const val CLIENT_BROWSER_KEY = "client_Browser"

}
