/*
 * Hashes a string with MD5 and base64-encodes the digest, returning null when hashing fails.
 */
package crypto;

import android.util.Base64;

import com.calvelia.nfresponder.apis.utils.logcat.Log;

import java.security.MessageDigest;

/**
 * MD5 digest as a URL-safe base64-encoded string.
 */
public class Md5Hasher {
    public static String md5Base64(String value) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md5.update(value.getBytes());

            byte[] digest = md5.digest();
            // Padding is kept, so the 16 digest bytes encode to 24 characters ending in "==".
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            // A null value throws inside the try, so it also yields null.
            Log.logThrowable(e);
        }

        return null;
    }
}
