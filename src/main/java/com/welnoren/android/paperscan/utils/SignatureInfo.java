/*
 * Computes the SHA-1 fingerprint of a package's signing certificate. getSignatureHash looks up the
 * package with its signing info, digests the first signer's certificate bytes, and formats the
 * digest as uppercase hex pairs joined by colons.
 */
package com.welnoren.android.paperscan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureInfo {

    public static String getSignatureHash(Context context, String packageName)
        throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        // Only the first signer, index 0, is hashed, and an unknown package name throws
        // NameNotFoundException.
        return toHexStringWithColons(md.digest(packageInfo.signingInfo.getApkContentsSigners()[0].toByteArray()));
    }

    private static String toHexStringWithColons(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 3 - 1]; // Each byte has two hex characters with one separating colon (never unnecessary last chars, hence -1)
        for (int j = 0; j < bytes.length; j++) {
            // Masking reads the byte as 0 to 255; for example, byte -1 becomes 255, which prints
            // as "FF", and 0x3C gives '3' from v/16 and 'C' from v%16.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v / 16];
            hexChars[j * 3 + 1] = hexArray[v % 16];
            // No colon follows the last byte, so a 20-byte SHA-1 digest fills exactly 59
            // characters.
            if (j < bytes.length - 1) {
                hexChars[j * 3 + 2] = ':';
            }
        }
        return new String(hexChars);
    }
}
