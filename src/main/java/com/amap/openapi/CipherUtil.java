/*
 * Encrypts data with a key built from a caller string and a second key unpacked from an embedded
 * string, and hands both to Core.cole. deriveKey pads or cuts the string to 16 characters and
 * hashes it with sha1Hex. getKeyBytes rebuilds the embedded key on every encrypt call.
 */
package com.amap.openapi;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.amap.location.security.Core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CipherUtil {
    /**
     * Two rounds each reverse the whole text, split it on commas and parse every token as a signed
     * byte. The bytes from the first round are Base64-decoded into the text for the second round.
     * A token outside -128 to 127 makes Byte.parseByte throw.
     */
    private static byte[] getKeyBytes() {
        // 第一次解密
        String key = "16,16,18,77,15,911,121,77,121,911,38,77,911,99,86,67,611,96,48,77,84,911,38,67,021,301,86,67,611,98,48,77,511,77,48,97,511,58,48,97,511,84,501,87,511,96,48,77,221,911,38,77,121,37,86,67,25,301,86,67,021,96,86,67,021,701,86,67,35,56,86,67,611,37,221,87";
        key = new StringBuffer(key).reverse().toString();
        String[] keys = key.split(",");
        byte[] bys = new byte[keys.length];
        for (int i = 0; i < keys.length; i++) {
            bys[i] = Byte.parseByte(keys[i]);
        }
        bys = Base64.decode(bys, Base64.NO_WRAP);
        // 第二次解密
        key = new StringBuffer(new String(bys)).reverse().toString();
        keys = key.split(",");
        bys = new byte[keys.length];
        for (int i = 0; i < keys.length; i++) {
            bys[i] = Byte.parseByte(keys[i]);
        }
        return bys;
    }

    /**
     * 根据传进来的密钥，补齐或截断为16位后生成sha1十六进制密钥字节
     *
     * @param sKey 密钥
     * @return 密钥字节
     * @throws Exception 异常
     */
    public static byte[] deriveKey(String sKey) throws Exception {
        if (sKey == null) {
            sKey = "";
        }
        StringBuffer sb = new StringBuffer(16);
        // The first pass appends the key itself and later passes append "0". So "abc" becomes
        // "abc" followed by thirteen zeros, null or empty becomes sixteen zeros, and longer keys
        // are cut to 16.
        do {
            sb.append(sKey);
            sKey = "0";
        } while (sb.length() < 16);

        if (sb.length() > 16) {
            sb.setLength(16);
        }
        return sha1Hex(sb.toString());
    }

    public static byte[] encrypt(String sKey, byte[] data) throws Exception {
        return Core.cole(data, deriveKey(sKey), getKeyBytes());
    }

    /**
     * sha1算法
     *
     * @param sKey 密钥
     * @return byte[] sha1十六进制串前16位的字节
     * @throws NoSuchAlgorithmException 异常
     */
    public static byte[] sha1Hex(@NonNull String sKey) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.update(sKey.getBytes());
        byte[] bytes = sha1.digest();

        StringBuffer sb = new StringBuffer("");
        for (int offset = 0; offset < bytes.length; offset++) {
            int i = bytes[offset];
            if (i < 0) {
                i += 256;
            }
            if (i < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(i));
        }
        // The result is the character bytes of the first 16 of the 40 hex characters, not the raw
        // digest.
        if (sb.length() > 16) {
            sb.setLength(16);
        }
        return sb.toString().getBytes();
    }

}
