/*
 * Robolectric tests drive the QR-code guide from its continue menu item through the
 * camera-permission request, the QR scanner's result and the login screen's result. The guide is
 * built per test instance, and every test that reaches the scanner grants the camera permission
 * first. `continueToScanner` clicks continue, checks that the scanner was started for a result and
 * returns that intent. `receiveResult` routes a fake result only to an intent the guide itself
 * started for a result, so the tests hand that intent back unchanged.
 */
package com.welnoren.android.paperscan.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.welnoren.android.paperscan.R
import com.welnoren.qr_rec.ActivityQR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityQrCodeGuideTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own guide; `setup()`
     * runs it through create, start and resume.
     */
    private val guide = Robolectric.buildActivity(ActivityQrCodeGuide::class.java).setup().get()

    /**
     * Expects the permission to be granted already; without it, the guide starts the permission
     * dialog rather than the scanner.
     */
    private fun continueToScanner(): Intent {
        shadowOf(guide).clickMenuItem(R.id.continue_action)
        val scan = shadowOf(guide).nextStartedActivityForResult.intent
        assertEquals(ActivityQR::class.java.name, scan.component!!.className)
        return scan
    }

    @Test
    fun scannedCodeOpensLoginWithItsData() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = continueToScanner()
        val data = Intent().putExtra("url", "https://docs.example.com")
            .putExtra("username", "jane").putExtra("organization", "Acme")
        // The result code is a resource id, not RESULT_OK; the guide picks its next step from that
        // id.
        shadowOf(guide).receiveResult(scan, R.id.action_qrcode_login_scanned, data)

        // A scanned code opens the login screen with a plain start; the manual path below starts
        // it for a result instead.
        val login = shadowOf(guide).nextStartedActivity
        assertEquals(ActivityWelnoRenLogin::class.java.name, login.component!!.className)
        assertEquals("https://docs.example.com", login.getStringExtra("url"))
        assertEquals("jane", login.getStringExtra("username"))
        assertEquals("Acme", login.getStringExtra("organization"))
        assertTrue(login.getBooleanExtra("isScanned", false))
    }

    @Test
    fun manualConnectionOpensEmptyLoginAndAddedAccountCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = continueToScanner()
        // The scanner hands back empty strings, and the guide forwards none of them: the login
        // intent has no "url" extra at all.
        val empty = Intent().putExtra("url", "").putExtra("username", "").putExtra("organization", "")
        shadowOf(guide).receiveResult(scan, R.id.action_manual_capture, empty)

        val login = shadowOf(guide).nextStartedActivityForResult.intent
        assertEquals(ActivityWelnoRenLogin::class.java.name, login.component!!.className)
        assertFalse(login.hasExtra("url"))

        // A login result of `action_added_account` closes the guide, even with no result data.
        shadowOf(guide).receiveResult(login, R.id.action_added_account, null)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun cancelledScannerLeavesTheGuideOpen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(guide).receiveResult(continueToScanner(), Activity.RESULT_CANCELED, null)
        // After a cancel, nothing further is started for a result.
        assertNull(shadowOf(guide).nextStartedActivityForResult)
        assertFalse(guide.isFinishing)
    }

    @Test
    fun continueAsksCameraPermissionFirst() {
        shadowOf(guide).clickMenuItem(R.id.continue_action)
        assertEquals(Manifest.permission.CAMERA, shadowOf(guide).lastRequestedPermission.requestedPermissions[0])
        assertNull(shadowOf(guide).nextStartedActivity.component) // the permission dialog, not the scanner

        // The test calls the permission callback directly with request code 0 and a granted
        // camera; the guide then starts the scanner.
        guide.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ActivityQR::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
    }
}
