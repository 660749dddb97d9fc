/*
 * Encrypts and decrypts short identifier strings with AES-GCM. The key is the string that
 * deriveKey builds from the package name, and cipher Base64-decodes it to the 32 raw bytes of a
 * SHA-256 digest, which makes it an AES-256 key. encrypt puts a fresh random IV in front of the
 * ciphertext and Base64-encodes both; decrypt splits that same layout apart, so both sides must
 * use the same key string.
 */
package com.tapsdk.tapad.oaid.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts identifiers kept at rest (OAID, EID, serial) with AES-GCM under a key derived from the
 * package name. Stored form: Base64(12-byte IV || ciphertext). Every failure yields null.
 */
public final class OAIDCrypto {
    private static final int IV_BYTES = 12;
    /**
     * GCM authentication tag length. If the tag does not verify, because of a wrong key or altered
     * text, doFinal throws and the caller gets null.
     */
    private static final int TAG_BITS = 128;

    private OAIDCrypto() {
    }

    /** Base64 of SHA-256("tapad-oaid:" + packageName); null when there is no package name. */
    public static String deriveKey(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("tapad-oaid:" + packageName).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String encrypt(String plain, String key) {
        if (plain == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // A new random IV for each call means that encrypting the same text twice gives
            // different output under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout: bytes 0 to 11 hold the IV, and the rest holds the ciphertext with its
            // 16-byte tag. For example, a 5-byte text gives 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = new byte[IV_BYTES + body.length];
            System.arraycopy(iv, 0, out, 0, IV_BYTES);
            System.arraycopy(body, 0, out, IV_BYTES, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String decrypt(String encrypted, String key) {
        if (encrypted == null || key == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // A blob no longer than the IV holds no ciphertext or tag, so it is rejected before a
            // cipher is built.
            if (in.length <= IV_BYTES) {
                return null;
            }
            byte[] iv = new byte[IV_BYTES];
            System.arraycopy(in, 0, iv, 0, IV_BYTES);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
