/*
 * Collects device, app and user properties into two string maps for telemetry. init must run
 * first. Its setUserData step loads or creates the persisted ids and a fresh session id, and
 * createData then copies them into paramData and eventData. Reading either map before init throws
 * UninitializedPropertyAccessException. Both maps are snapshots, so later changes to locale, time
 * zone or screen size show up only after init runs again. Every lookup goes through
 * PaperScanApplication's appContext.
 */
package com.welnoren.android.paperscan.application

import android.content.Context
import android.content.pm.PackageManager
import android.icu.util.TimeZone
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import com.welnoren.android.paperscan.application.AppInsightsConstants.AI_APPLICATION_VER_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.AI_DEVICE_MODEL_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.AI_DEVICE_OS_VERSION_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.AI_DEVICE_TYPE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.AI_INTERNAL_SDK_VERSION_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.AI_SESSION_ID_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.AI_USER_ID_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.ALLOWED_CHARS
import com.welnoren.android.paperscan.application.AppInsightsConstants.ANDROID
import com.welnoren.android.paperscan.application.AppInsightsConstants.ANDROID_WITH_VERSION
import com.welnoren.android.paperscan.application.AppInsightsConstants.APPLICATION_INSIGHTS_EXPORTER
import com.welnoren.android.paperscan.application.AppInsightsConstants.APP_BUILD_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.APP_NAMESPACE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.COUNTRY_CODE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.DEVICE_USER_ID_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.DEVICE_USER_UUID_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.EVENT_LOG
import com.welnoren.android.paperscan.application.AppInsightsConstants.LOCALE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.MESSAGE_TYPE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.OS_API_LEVEL_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.OS_BUILD_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.OS_NAME_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.OS_VERSION_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.SCREEN_SIZE_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.SDK_VERSION_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.SHARED_PREFERENCES_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.SUPPORT_USER_ID_LENGTH
import com.welnoren.android.paperscan.application.AppInsightsConstants.TIME_ZONE_OFFSET_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.UNKNOWN
import com.welnoren.android.paperscan.application.AppInsightsConstants.USER_ID_KEY
import com.welnoren.android.paperscan.application.AppInsightsConstants.ZERO_TIMEZONE
import com.welnoren.android.paperscan.application.PaperScanApplication.Companion.appContext
import com.welnoren.android.paperscan.utils.CommonUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object DeviceData {

    /**
     * Built as a mutable map but exposed as read-only Map; replaced whole on each init.
     */
    lateinit var paramData:Map<String, String>
    lateinit var eventData:Map<String, String>
    /**
     * These stay empty until setUserData runs. The maps copy their values, so createData must come
     * after setUserData.
     */
    private var userId = ""
    private var userUUID = ""
    private var sessionId = ""
    private val dateFormat: SimpleDateFormat = CommonUtil.getDateFormat()

    /**
     * The order matters: swapping the two calls would put empty ids into both maps.
     */
    fun init() {
        setUserData()
        createData()
    }

    private fun createData() {
        paramData = createParamData()
        eventData = createEventData()
    }

    private fun createParamData() = mutableMapOf<String, String>().apply {
        put(OS_API_LEVEL_KEY, Build.VERSION.SDK_INT.toString())
        put(OS_BUILD_KEY, Build.DISPLAY)
        put(OS_VERSION_KEY, Build.VERSION.RELEASE)
        put(MESSAGE_TYPE_KEY, EVENT_LOG)
        put(OS_NAME_KEY, ANDROID)
        put(USER_ID_KEY, userId)
        put(SCREEN_SIZE_KEY, getScreenSize())
        put(TIME_ZONE_OFFSET_KEY, getCurrentTimezoneOffsetAsIso8601String())
        put(APP_NAMESPACE_KEY, getAppNamespace())
        put(APP_BUILD_KEY, getVersionCode())
        // Empty when the default locale has no country.
        put(COUNTRY_CODE_KEY, Locale.getDefault().country)
        put(LOCALE_KEY, getCurrentLocaleString())
        put(SDK_VERSION_KEY, APPLICATION_INSIGHTS_EXPORTER)
    }

    private fun createEventData() = mutableMapOf<String, String>().apply {
        put(AI_INTERNAL_SDK_VERSION_KEY, APPLICATION_INSIGHTS_EXPORTER)
        put(AI_APPLICATION_VER_KEY, getAppVersion())
        put(AI_DEVICE_TYPE_KEY, Build.MANUFACTURER)
        put(AI_DEVICE_MODEL_KEY, Build.MODEL)
        put(AI_DEVICE_OS_VERSION_KEY, ANDROID_WITH_VERSION)
        put(AI_USER_ID_KEY, userUUID)
        put(AI_SESSION_ID_KEY, sessionId)
    }

    private fun setUserData() {
        val prefs = appContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)

        // getString may return null, and the elvis turns a missing value into empty, which
        // triggers generation below.
        userId = prefs.getString(DEVICE_USER_ID_KEY, "") ?: ""

        // Generated once and persisted. apply updates the in-memory preferences at once and writes
        // to disk asynchronously, so later reads in this process see the new value.
        if (userId.isEmpty()) {
            userId = randomString()
            with (prefs.edit()) {
                putString(DEVICE_USER_ID_KEY, userId)
                apply()
            }
        }

        // Kept separate from userId: userId is a short random string, while this is a full random
        // UUID.
        userUUID = prefs.getString(DEVICE_USER_UUID_KEY, "") ?: ""

        if (userUUID.isEmpty()) {
            userUUID = UUID.randomUUID().toString()
            with (prefs.edit()) {
                putString(DEVICE_USER_UUID_KEY, userUUID)
                apply()
            }
        }

        // Not persisted, so each init call, and each process start that calls it, begins a new
        // session.
        sessionId = UUID.randomUUID().toString()
    }

    private fun getCurrentLocaleString(): String {
        val currentLocale = Locale.getDefault()
        val languageCode: String = currentLocale.language
        val countryCode: String = currentLocale.country
        // For example "en_US", or just "en" when the locale has no country.
        return if (countryCode.isEmpty()) languageCode else "${languageCode}_$countryCode"
    }

    /**
     * Falls back to UNKNOWN if the package lookup throws NameNotFoundException.
     */
    private fun getVersionName(): String = try {
        appContext.packageManager.getPackageInfo(getPackageName(), 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        UNKNOWN
    }

    private fun getVersionCode() = try {
        // longVersionCode exists from API 28. A failed lookup yields "0".
        appContext.packageManager.getPackageInfo(getPackageName(), 0).longVersionCode.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        "0"
    }

    /**
     * For example "1.2.0 (42)".
     */
    private fun getAppVersion(): String = "${getVersionName()} (${getVersionCode()})"

    /**
     * Offset is in milliseconds. +5:30 is 19800000, giving 5 hours and 30 minutes, so "PT5H30M".
     * -3:30 gives hours -3 by truncation and minutes -30, so "PT-3H-30M"; -0:30 gives "PT-30M".
     */
    private fun getCurrentTimezoneOffsetAsIso8601String(): String {
        val offset = TimeZone.getDefault().getOffset(Date().time)
        if (offset == 0) return ZERO_TIMEZONE
        // Integer division truncates toward zero, so minutes below keep the sign of the offset.
        val hours = offset / (1000 * 60 * 60)
        val minutes = (offset / (1000 * 60)) % 60
        val stringBuilder = StringBuilder()
        stringBuilder.append("PT")
        // Hours are left out only when they are zero and minutes are not. +5:00 gives "PT5H" with
        // no minutes part.
        if (!(hours == 0 && minutes != 0)) stringBuilder.append("${hours}H")
        if (minutes != 0) stringBuilder.append("${minutes}M")
        return stringBuilder.toString()
    }

    /**
     * currentWindowMetrics needs API 30. System bar insets are subtracted whether or not the bars
     * are visible, so bounds of 1080x2400 with 63 top and 126 bottom give "1080x2211".
     */
    private fun getScreenSize(): String = with (appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
        val windowMetrics = currentWindowMetrics
        val currentBounds = windowMetrics.bounds
        val metrics = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        val width = currentBounds.width() - metrics.left - metrics.right
        val height = windowMetrics.bounds.height() - metrics.top - metrics.bottom
        "${width}x${height}"
    }

    private fun getPackageName(): String = appContext.packageName

    /**
     * Package of this class, for example "com.welnoren.android.paperscan.application"; empty if
     * there is none.
     */
    private fun getAppNamespace() = DeviceData::class.java.`package`?.name ?: ""

    /**
     * Formats the current time with the single dateFormat that every call shares.
     */
    fun getDate(): String = dateFormat.format(Date())

    /**
     * Builds a string of SUPPORT_USER_ID_LENGTH characters, each drawn from ALLOWED_CHARS with
     * Kotlin's default Random.
     */
    private fun randomString() = (1..SUPPORT_USER_ID_LENGTH)
        .map { ALLOWED_CHARS.random() }
        .joinToString("")

}
