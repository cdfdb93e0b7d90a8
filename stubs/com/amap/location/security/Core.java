// Stand-in for the AMap location SDK's native security library (com.amap.location.security.Core), which no
// served AMap jar holds: encrypts with AES-128 in CBC mode, the key given and the IV the MD5 of the extra
// bytes.
package com.amap.location.security;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Core {
    /**
     * @param data  the plain bytes
     * @param key   16 key bytes
     * @param extra bytes whose MD5 is the IV
     * @return the encrypted bytes, PKCS#5 padded
     */
    public static byte[] cole(byte[] data, byte[] key, byte[] extra) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = MessageDigest.getInstance("MD5").digest(extra);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
