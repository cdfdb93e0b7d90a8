package com.dradania.casiolib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values that {@link WatchSerialGetter} exchanges with the warranty server: AES-128
 * in CBC mode with PKCS#5 padding, a fresh random IV in front of each cipher text, the whole in
 * Base64 without line breaks.
 */
public final class AWSEncryptionUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * Key shared with the warranty server. No file gives the server's key, so this is a plain
     * value picked here; a server that answers this app uses the same one.
     */
    private static final byte[] KEY = "casiolibwarranty".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom RANDOM = new SecureRandom();

    private AWSEncryptionUtil() {
    }

    /**
     * @param value text to send
     * @return the encrypted text in Base64
     * @throws GeneralSecurityException when the platform lacks the cipher
     */
    public static String encrypt(final String value) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        final byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        final byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * @param value text from the server, as {@link #encrypt(String)} makes it
     * @return the plain text
     * @throws GeneralSecurityException when the text was not encrypted with this key
     */
    public static String decrypt(final String value) throws GeneralSecurityException {
        final byte[] data = Base64.decode(value, Base64.NO_WRAP);
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("too short to hold an IV: " + data.length);
        }
        final byte[] plain = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH))
                .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(final int mode, final byte[] iv) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
