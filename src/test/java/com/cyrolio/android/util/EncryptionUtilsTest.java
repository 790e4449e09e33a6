package com.cyrolio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    @Test
    public void readableHashKeepsItsLeadingZero() {
        // The expected hex begins with a zero digit, so a conversion that drops leading zeros
        // gives a shorter string and fails.
        assertEquals("0ba64736b2926a61ccb7b9f02578ae2fc2d9be7786f57a5683362e40e2f27c55", EncryptionUtils.getHashKey("Widder44"));
    }

    @Test
    public void textWithUmlautsIsEncryptedInChunksAndReadBack() throws Exception {
        KeyPair keys = EncryptionUtils.getAsymmetricKeyPair();
        assertEquals(2048, ((RSAPublicKey) keys.getPublic()).getModulus().bitLength());
        StringBuilder text = new StringBuilder();
        // Sixty copies of a 28-character sentence give 1680 characters, far more than one 2048-bit
        // RSA block holds, so the text must be split into chunks. The umlauts make the byte count
        // differ from the character count.
        for (int i = 0; i < 60; i++) {
            text.append("Glück für Löwe und Schütze. ");
        }
        String encrypted = EncryptionUtils.encryptAsymmetricChunks(text.toString(), keys.getPublic(), 1);
        assertEquals(text.toString(), EncryptionUtils.decryptAsymmetricChunks(encrypted, keys.getPrivate(), 1));
    }

    @Test
    public void symmetricTextGetsANewIvEachTimeAndTheSeedAlwaysGivesTheSameKey() {
        String text = "Glück für Widder, Glück für Widder";
        // The key comes from the seed alone, which is why a ciphertext made elsewhere with the
        // same seed decrypts below.
        SecretKeySpec key = EncryptionUtils.getSymmetricKeySpec("Widder44");
        String encrypted = EncryptionUtils.encryptSymmetric(text, key);
        // Two equal ciphertexts for the same text and key would mean a fixed IV. The inequality
        // shows that a new one is drawn on each call.
        assertNotEquals(encrypted, EncryptionUtils.encryptSymmetric(text, key));
        assertEquals(text, EncryptionUtils.decryptSymmetric(encrypted, key));
        // encrypted elsewhere with the key of the same seed
        assertEquals(text, EncryptionUtils.decryptSymmetric(
                "pCgr7j3xgjAAHaR2MR2MZRGm9/uIhXc0ayrXdK1eOMJyqIB9HFnJb3OU8ylELtC42yw5qfdyDgjBz/rT3mGMbA==", key));
    }
}
