/*
 * Hosts one AccountAuthenticator, built in onCreate, and returns its binder from onBind so the
 * system account manager can call into it.
 */
package com.welnoren.android.paperscan.accounts

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Service for system Account Manager.
 */
class AuthenticationService : Service() {

    companion object {
        private val lock = Any()
    }

    private var mAuthenticator: AccountAuthenticator? = null


    override fun onCreate() {
        super.onCreate()
        synchronized(lock) {
            if (mAuthenticator == null) {
                mAuthenticator = AccountAuthenticator(this)
            }
        }
    }

    /**
     * The non-null assertion relies on the Android lifecycle running onCreate before any onBind.
     */
    override fun onBind(intent: Intent?): IBinder = mAuthenticator!!.iBinder
}
