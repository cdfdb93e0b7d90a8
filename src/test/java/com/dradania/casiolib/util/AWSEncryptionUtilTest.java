/*
 * Checks that encrypting the same text twice yields different cipher texts, that decrypt restores
 * the text, including the empty string, and that a cipher text with its last 8 characters cut off
 * makes decrypt throw GeneralSecurityException.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AWSEncryptionUtilTest {

    @Test
    public void aValueComesBackFromItsCipherTextWhichDiffersEachTime() throws Exception {
        String first = AWSEncryptionUtil.encrypt("0123ABCD");
        // Different output for equal input means each encryption brings in something that varies
        // per call.
        assertNotEquals(first, AWSEncryptionUtil.encrypt("0123ABCD"));
        assertEquals("0123ABCD", AWSEncryptionUtil.decrypt(first));
        assertEquals("", AWSEncryptionUtil.decrypt(AWSEncryptionUtil.encrypt("")));
    }

    @Test(expected = GeneralSecurityException.class)
    public void aCipherTextCutShortIsRefused() throws Exception {
        String text = AWSEncryptionUtil.encrypt("serial-number");
        // The 8 characters removed from the end are enough for decrypt to refuse the text.
        AWSEncryptionUtil.decrypt(text.substring(0, text.length() - 8));
    }
}
