/*
 * Checks ECDSA signatures on server node lists against an embedded public key and decrypts AES-GCM
 * feed payloads, with both taking hex input that hexToBytes converts. The key is parsed lazily, on
 * first verification. Verification turns every exception into false, while decryption lets
 * exceptions reach the caller, including a GCM tag mismatch.
 */
package net.soldaren.vpn.security

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Криптографический верификатор и дешифратор пакетов Noodle VPN.
 */
object CryptoVerifier {
    private const val SERVER_PUBLIC_KEY_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEKfE24IkBtc+reSdPsvMIbrBD8H8BEbfNBeXAhUPx7GAos7mez/G4Lu9sF0LW8090v8TqvYofvDxWogKwqBadPw=="

    // AES-ключ шифрования фидов (hex)
    private const val FEED_AES_KEY_HEX = "REPLACE_WITH_FEED_AES_KEY_HEX"

    /**
     * Built from X.509 SubjectPublicKeyInfo bytes on first access; if parsing throws, it happens
     * inside verifyNodesSignature's try and yields false.
     */
    private val publicKey: PublicKey by lazy {
        val publicKeyBytes = Base64.decode(SERVER_PUBLIC_KEY_BASE64, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        val keyFactory = KeyFactory.getInstance("EC")
        keyFactory.generatePublic(keySpec)
    }

    /**
     * Верифицирует цифровую подпись серверных нод (SHA256withECDSA).
     */
    fun verifyNodesSignature(signedPayload: String, signatureHex: String): Boolean {
        // Empty inputs are rejected before any crypto work, so an empty payload never verifies.
        if (signedPayload.isEmpty() || signatureHex.isEmpty()) return false
        return try {
            val signatureBytes = hexToBytes(signatureHex)
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initVerify(publicKey)
            // The signature covers the UTF-8 bytes of this exact string, so any re-serialization
            // of the payload, such as changed whitespace or key order, makes verification fail.
            signature.update(signedPayload.toByteArray(Charsets.UTF_8))
            signature.verify(signatureBytes)
        } catch (e: Exception) {
            Log.e("CryptoVerifier", "Ошибка верификации подписи: ${e.message}")
            false
        }
    }

    /**
     * Дешифрует зашифрованный полезный груз фида (AES-GCM).
     */
    fun decryptFeedPayload(ciphertextHex: String, ivHex: String): String {
        val key = hexToBytes(FEED_AES_KEY_HEX)
        val iv = hexToBytes(ivHex)
        val ciphertext = hexToBytes(ciphertextHex)

        val secretKey = SecretKeySpec(key, "AES")
        // 128-bit tag: the ciphertext hex must carry the tag at its end, and doFinal throws
        // AEADBadTagException if ciphertext, tag, IV or key don't match.
        val gcmSpec = GCMParameterSpec(128, iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
        val plainBytes = cipher.doFinal(ciphertext)
        return String(plainBytes, Charsets.UTF_8)
    }

    fun hexToBytes(hex: String): ByteArray {
        val cleanHex = hex.trim()
        val len = cleanHex.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // Each character pair becomes one byte, high nibble shifted left 4 plus low nibble, so
            // "0aFF" gives 0x0A and 0xFF (10 and -1 as signed bytes); input needs even length, or
            // cleanHex[i + 1] throws on the last character.
            data[i / 2] = ((Character.digit(cleanHex[i], 16) shl 4) + Character.digit(cleanHex[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }
}
