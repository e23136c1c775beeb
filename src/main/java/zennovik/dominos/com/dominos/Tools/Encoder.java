package zennovik.dominos.com.dominos.Tools;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the remembered password before it is stored in preferences. Decoder reverses it.
 * The output is Base64 text of a random IV followed by the AES/CBC cipher text.
 */
public class Encoder {

    // Shared with Decoder. A fixed key only keeps the stored password from being plain text.
    static final byte[] KEY = "Pz4m3n0Rd3nC14v3".getBytes();
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    static final int IV_LENGTH = 16;

    public static String encryptIt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

            byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // Nothing is stored rather than the plain password.
            return "";
        }
    }
}
