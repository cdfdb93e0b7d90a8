/*
 * Checks CipherUtil.deriveKey against a SHA-1 computed in the test: the input is padded with '0'
 * characters or cut to 16, hashed, and the first 16 hex digits are kept as ASCII bytes.
 */
package com.amap.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class CipherUtilTest {
    /** The first 16 hex digits of the SHA-1 of text, as bytes. */
    private static byte[] sha1Prefix(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        // %040x pads to all 40 hex digits, so leading zero bytes in the digest still show in the
        // prefix.
        String hex = String.format("%040x", new BigInteger(1, digest));
        return hex.substring(0, 16).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void deriveKeyPadsWithZerosAndCutsToSixteen() throws Exception {
        assertArrayEquals(sha1Prefix("abc0000000000000"), CipherUtil.deriveKey("abc"));
        // Null is handled like an empty input and padded to sixteen '0' characters.
        assertArrayEquals(sha1Prefix("0000000000000000"), CipherUtil.deriveKey(null));
        // Only the first sixteen characters count; "XYZ" is dropped before hashing.
        assertArrayEquals(sha1Prefix("0123456789abcdef"), CipherUtil.deriveKey("0123456789abcdefXYZ"));
        assertEquals(16, CipherUtil.deriveKey("").length);
    }
}
