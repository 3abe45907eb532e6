package app;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AES/CBC/PKCS5Padding for the downloaded videos. The download screens encrypt the plain file with
 * encrypt, and OfflinePlayer turns the encrypted file back into a playable copy with decryptToFile,
 * both with the key and IV kept in GlobalVariables.
 */
public class EncryptionUtils {

    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static void encrypt(SecretKey key, AlgorithmParameterSpec spec, InputStream in, OutputStream out) throws Exception {
        crypt(Cipher.ENCRYPT_MODE, key, spec, in, out);
    }

    public static void decryptToFile(SecretKey key, AlgorithmParameterSpec spec, InputStream in, OutputStream out) throws Exception {
        crypt(Cipher.DECRYPT_MODE, key, spec, in, out);
    }

    /**
     * Writes the whole input through the cipher to out. Both streams are closed at the end, also
     * when the cipher fails (a wrong key or a cut file throws from doFinal), so callers only decide
     * whether to keep or delete the files.
     */
    private static void crypt(int mode, SecretKey key, AlgorithmParameterSpec spec, InputStream in, OutputStream out) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, spec);

            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                byte[] block = cipher.update(buffer, 0, count);
                if (block != null) {
                    out.write(block);
                }
            }
            // The last block carries the padding, so it is written only once the input has ended.
            out.write(cipher.doFinal());
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }
}
