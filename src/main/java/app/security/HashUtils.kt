/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and renders it as lowercase hex.
 */
package app.security

import android.content.Context
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Formatter

object HashUtils {
    fun getPackageName(context: Context): String = context.packageName

    val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

    private val UTF8 = Charset.forName("UTF-8")

    fun sha1Hex(input: String): String {
        val inputBytes = input.toByteArray(UTF8)
        return try {
            val digest = MessageDigest.getInstance("SHA-1")
            digest.update(inputBytes)
            val sb = digest.digest()
            val formatter = Formatter()
            var b: Byte
            var i = 0
            while (i < sb.size) {
                b = sb[i]
                // %02x on a Byte adds 256 to negative values, so -1 prints as ff and every byte
                // gives two digits; the 20-byte digest becomes 40 characters.
                formatter.format("%02x", b)
                i++
            }
            val result = formatter.toString()
            formatter.close()
            result
        } catch (e: NoSuchAlgorithmException) {
            // SHA-1 is required on every Java platform, so a missing algorithm is surfaced as an
            // AssertionError rather than returned.
            throw AssertionError(e)
        }

    }
}
