// Stand-in for the host server: holds the server's seed and encrypts passwords with it (AES).
package coldfusion.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtils extends Observable {

    private static final PasswordUtils instance = new PasswordUtils();
    private static final int IV_LENGTH = 12;
    private String seed;

    public static PasswordUtils getInstance() {
        return instance;
    }

    // An observer is told the current seed as soon as it is added.
    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        if (seed != null) {
            o.update(this, seed);
        }
    }

    public void setSeed(String seed) {
        this.seed = seed;
        setChanged();
        notifyObservers(seed);
    }

    public static String encryptPassword(String text, String seed) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptPassword(String text, String seed) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(text);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(in, IV_LENGTH)).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The password can't be decrypted with this seed", e);
        }
    }

    // The stand-in knows one algorithm, so the old algorithm and version only name it.
    public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed, String algo, int major, int minor) {
        return encryptPassword(decryptPassword(password, oldSeed), newSeed);
    }

    private static Cipher cipher(int mode, String seed, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
