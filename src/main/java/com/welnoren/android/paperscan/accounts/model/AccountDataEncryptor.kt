/*
 * Encrypts and decrypts strings with AES in CBC mode. The key is derived with PBKDF2 from a
 * passphrase returned by native code. Encrypt emits Base64 ciphertext, a semicolon, then the
 * Base64 IV, and decrypt splits on the first semicolon to undo this. The key is re-derived on
 * every call, and the native library is loaded when the object is first used.
 */
package com.welnoren.android.paperscan.accounts.model

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/*****
 *
 * This class is used to encrypt user's password.
 * Encryption is being done by using AES/CBC/PKCS7Padding cipher specification.
 * Is included one external function used to generate cipher key, executed by native code.
 *
 * ****/
object AccountDataEncryptor {

    private const val TRANSFORMATION = "AES/CBC/PKCS7Padding"

    fun encrypt(textToEncrypt: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val key = createKey()
        // No IV is passed, so the cipher generates one; it is returned with the ciphertext because
        // decrypt needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encryptedText =
            cipher.doFinal(textToEncrypt.toByteArray(Charsets.UTF_8))
        val base64EncryptedText = Base64.encodeToString(encryptedText, Base64.DEFAULT)
        // The Base64 alphabet has no semicolon, so the separator cannot collide with either part.
        val iv = Base64.encodeToString(cipher.iv, Base64.DEFAULT)
        return base64EncryptedText + ";" + iv
    }


    fun decrypt(textToDecrypt: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val key = createKey()
        // Without a semicolon, indexOf returns -1, and the substring below then throws
        // StringIndexOutOfBoundsException.
        val iv =
            textToDecrypt.substring(textToDecrypt.indexOf(';') + 1, textToDecrypt.length)
        val encryptedText =
            textToDecrypt.substring(0, textToDecrypt.indexOf(';'))
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))
        )
        // A wrong key or damaged input makes doFinal throw instead of returning garbage.
        val decryptedText =
            cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT))
        return String(decryptedText, Charsets.UTF_8)
    }

    private fun createKey(): SecretKey {
        val password = whisper()
        // The fixed salt makes the same passphrase always yield the same key, which decrypt
        // depends on.
        return getSecretKey(
            password.toCharArray(),
            byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        )
    }

    /**
     * If the library is missing, first access to the object fails with UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("EncryptorPassword")
    }

    private external fun whisper(): String

    private fun getSecretKey(password: CharArray, salt: ByteArray): SecretKey {
        val factory: SecretKeyFactory =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // 300 iterations produce a 256-bit result, so the cipher gets a 32-byte AES key.
        val spec = PBEKeySpec(password, salt, 300, 256)
        val tmp: SecretKey = factory.generateSecret(spec)
        val encoded: ByteArray = tmp.encoded
        // The derived key is re-wrapped under the AES algorithm name so that Cipher.init accepts
        // it for this transformation.
        return SecretKeySpec(encoded, "AES")
    }
}
