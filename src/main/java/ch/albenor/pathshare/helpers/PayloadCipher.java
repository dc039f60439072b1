package ch.albenor.pathshare.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts live-update payloads with the session's encryption token.
 */
public final class PayloadCipher {

    private static final int IV_LENGTH = 16;

    /**
     * The payload is Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext. The
     * AES key is the SHA-256 of the token's UTF-8 bytes. Throws when the payload cannot be
     * decoded or decrypted.
     */
    public static String decrypt(String key, String payload) throws GeneralSecurityException {

        final byte[] data = Base64.decode(payload, Base64.DEFAULT);

        final byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH))
        );

        final byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

        return new String(plain, StandardCharsets.UTF_8);
    }

    private PayloadCipher() {

    }
}
