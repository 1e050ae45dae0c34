/*
 * Encrypts a string's UTF-8 bytes with AES in CBC mode with PKCS5 padding, keyed from a Base64
 * value in remote config. The ciphertext comes back as Base64 without line breaks, and any
 * failure, such as malformed Base64, yields null after the stack trace is printed.
 */
package app.security

import android.content.Context
import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CipherUtils {
    fun encrypt(context: Context, string: String): String? {
        val salt: String = AppPreferences.remoteConfig.getString("encoding_salt")
        return try {
            val secretKeySpec = SecretKeySpec(
                Base64.decode(salt.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), "AES"
            )
            // The same decoded bytes serve as key and IV, so they must be exactly 16 bytes long;
            // any other length makes init throw, and the method returns null.
            val ivParameterSpec = IvParameterSpec(
                Base64.decode(
                    salt.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
            )
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
            val bytes = string.toByteArray(Charset.forName("UTF-8"))
            val result = cipher.doFinal(bytes)
            String(Base64.encode(result, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
