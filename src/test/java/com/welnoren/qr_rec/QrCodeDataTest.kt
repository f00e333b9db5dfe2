/*
 * Checks that QrCodeData decodes the URL and organization fields ("+" becomes a space), throws
 * InvalidQrCodeFormat when the PLATFORM field is missing, and parses a PLATFORM value that is not
 * a URL but marks it invalid.
 */
package com.welnoren.qr_rec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeDataTest {
    @Test
    fun readsLoginDataAndRejectsCodeWithoutUrl() {
        val data = QrCodeData("WELNOREN##PLATFORM##https%3A%2F%2Fdocs.example.com##ORGANIZATION##Acme+Ltd##USERNAME##jane")
        assertEquals("https://docs.example.com", data.serverWebAddress)
        assertEquals("Acme Ltd", data.organizationName)
        assertEquals("jane", data.username)
        assertTrue(data.isValid)
        assertFalse(data.isIdentityServiceLogin)

        assertThrows(QrCodeDataError.InvalidQrCodeFormat::class.java) {
            QrCodeData("WELNOREN##ORGANIZATION##Acme##USERNAME##jane")
        }
        assertFalse(QrCodeData("WELNOREN##PLATFORM##no-url##ORGANIZATION##Acme##USERNAME##jane").isValid)
    }
}
