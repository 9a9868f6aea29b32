/*
 * Encrypts and decrypts strings with AES in CBC mode using PKCS5 padding. Each key is derived from
 * the package name, the device's ANDROID_ID and a salt. encrypt draws a fresh random IV and
 * returns base64 of the IV followed by the cipher text. decrypt splits that layout back apart.
 * Both return null on null input or on any failure. Because the key includes the device id, text
 * encrypted on one device does not decrypt on another.
 */
package com.belrito.xmpp.android.core.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.belrito.android.utils.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of stored secrets (database passwords, the cached address book). The key is derived
 * from this installation (package and device id) and a salt (package name or account); the output is
 * base64 of a random IV followed by the cipher text.
 */
public class CryptoUtils {

    private static final String TAG = Log.getTagClient(CryptoUtils.class);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One AES block, 16 bytes, so the IV is the first 16 bytes of every output.
     */
    private static final int IV_LENGTH = 16;

    public static String encrypt(Context ctx, String salt, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call means the same text encrypts to a different string each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(ctx, salt), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // NO_WRAP keeps the result on one line with no line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    /** The text, or null if it was not encrypted with this key. */
    public static String decrypt(Context ctx, String salt, String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            // The input is trimmed first, so surrounding whitespace in the stored value does no
            // harm.
            byte[] in = Base64.decode(encrypted.trim(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(ctx, salt), new IvParameterSpec(in, 0, IV_LENGTH));
            // The cipher text starts after the 16-byte IV. A wrong key or damaged input usually
            // fails the padding check, which falls to the catch and returns null.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed", e);
            return null;
        }
    }

    /**
     * Same as encrypt, with the account as salt.
     */
    public static String encryptLong(Context ctx, String account, String text) {
        return encrypt(ctx, account, text);
    }

    public static String decryptLong(Context ctx, String account, String encrypted) {
        return decrypt(ctx, account, encrypted);
    }

    private static SecretKeySpec key(Context ctx, String salt) throws Exception {
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // For package p, device id d and salt s, the material is "p:d:s". A null salt uses the
        // package name, so it gives the same key as passing the package name as salt.
        String material = ctx.getPackageName() + ":" + deviceId + ":" + (salt == null ? ctx.getPackageName() : salt);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes("UTF-8"));
        // Keeps the first 16 bytes of the SHA-256 digest, giving an AES-128 key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
