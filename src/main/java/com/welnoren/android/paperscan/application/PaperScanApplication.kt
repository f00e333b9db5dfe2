package com.welnoren.android.paperscan.application

import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import com.welnoren.android.paperscan.accounts.model.AccountsList
import com.welnoren.android.paperscan.utils.Log
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.performance.AppStartMetrics

class PaperScanApplication : Application() {

    companion object {
        const val TAG = "PaperScanApplication"

        lateinit var appContext: Context

        @Volatile
        lateinit var filePdfPath: MutableList<String>

        /** the accounts of the system AccountManager, set in onCreate */
        lateinit var accountsList: AccountsList

        // This companion object will hold the shared coroutine scope.
        val applicationScope = AppScope()
    }

    /** keeps a scope which lives as much as the application does */
    val scope = applicationScope

    override fun onCreate() {
        // Must run before super.onCreate() so the app-start measurement begins as early as
        // possible. It pairs with onApplicationPostCreate at the end of this method.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()

        initMonitoring()

        // appContext is lateinit, so any read before this assignment throws
        // UninitializedPropertyAccessException.
        appContext = applicationContext

        EventTracking.init()

        // Runs on every process start, so stored credentials and connection settings never outlive
        // the process.
        clearSharedPrefValues()

        // Each process starts with an empty list. @Volatile covers only the reference, not the
        // list's contents.
        filePdfPath = arrayListOf()
        accountsList = AccountsList(applicationContext)

        Log.i(TAG, "Initializing telemetry on Application.onCreate")
        EventTracking.trackEvent("App_started")
        AppStartMetrics.onApplicationPostCreate(this)
    }

    /**
     * Android does not call onTerminate on production devices, so App_stopped is not a dependable
     * signal.
     */
    override fun onTerminate() {
        Log.i(TAG, "Finalizing telemetry on Application.onTerminate")
        EventTracking.trackEvent("App_stopped")
        super.onTerminate()
    }

    /**
     * Removes credentials and connection settings kept in plain text
     * in the shared preferences.
     */
    private fun clearSharedPrefValues() {
        // remove stored credentials
        applicationContext
            .getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()

        // remove connection values and credentials from the default preferences
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().apply{
            // Keys are removed one by one so that other default preferences survive.
            remove("Url")
            remove("UserName")
            remove("Password")
            remove("Organization")
            remove("OrganizationsLink")
            remove("UseSSL")
            remove("Cookie")
            remove("WelnorenVersion")
            apply()
        }
    }

    private fun initMonitoring() {
        SentryAndroid.init(applicationContext) { options ->
            options.apply {
                dsn = "https://PUBLIC_KEY@sentry-ingest.example/PROJECT_ID"
                // Enable user interaction breadcrumbs:
                isEnableUserInteractionBreadcrumbs = true
                // Set the attachScreenshot property to true to capture the screenshot
                isAttachScreenshot = false
                // Set the attachViewHierarchy property to true to capture the view hierarchy
                isAttachViewHierarchy = false
            }
        }
    }
}
