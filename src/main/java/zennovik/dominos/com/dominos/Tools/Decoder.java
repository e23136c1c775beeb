package zennovik.dominos.com.dominos.Tools;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns a password stored by Encoder back into plain text.
 */
public class Decoder {

    public static String decryptIt(String value) {
        try {
            byte[] input = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(Encoder.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Encoder.KEY, "AES"),
                    new IvParameterSpec(input, 0, Encoder.IV_LENGTH));
            byte[] decrypted = cipher.doFinal(input, Encoder.IV_LENGTH, input.length - Encoder.IV_LENGTH);
            return new String(decrypted, "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // A value that cannot be read leaves the password field empty.
            return "";
        }
    }
}
