package com.cyrolio.android.util;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    @Test
    public void readableHashKeepsItsLeadingZero() {
        assertEquals("0ba64736b2926a61ccb7b9f02578ae2fc2d9be7786f57a5683362e40e2f27c55", EncryptionUtils.getHashKey("Widder44"));
    }

    @Test
    public void textWithUmlautsIsEncryptedInChunksAndReadBack() throws Exception {
        KeyPair keys = EncryptionUtils.getAsymmetricKeyPair();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            text.append("Glück für Löwe und Schütze. ");
        }
        String encrypted = EncryptionUtils.encryptAsymmetricChunks(text.toString(), keys.getPublic(), 1);
        assertEquals(text.toString(), EncryptionUtils.decryptAsymmetricChunks(encrypted, keys.getPrivate(), 1));
    }
}
