package com.welnoren.android.paperscan.accounts

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * Robolectric installs the app's package without a signing certificate; an installed app always
 * has one. This gives the package a certificate (this build's own, not the release key: its bytes
 * are the package name), so AccountsList.mobileAccountsSupported() answers (and refuses) instead
 * of failing on a missing certificate. Call it before the app's account screens start.
 */
object AppSigning {
    @JvmStatic
    fun install(context: Context) {
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(context.packageName.toByteArray())))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
    }
}
