/*
 * Stores string values encrypted in a named private SharedPreferences file. put draws a fresh
 * random IV, encrypts with the key derived from the secret, and saves Base64 of the IV followed by
 * the ciphertext. getString splits that same layout back apart. Every method passes key names
 * through storedKey, so reading needs the same secret and encryptKeys flag as writing, or entries
 * are not found or not decrypted.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密的SharedPreferences：值用AES/CBC加密（密钥为secret的SHA-256，随机IV置于密文前，整体Base64）；
 * encryptKeys为true时键名存为SHA-256(secret+key)的Base64
 */
public class SecurePreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences prefs;
    private final SecretKeySpec keySpec;
    private final String secret;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String name, String secret, boolean encryptKeys) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // A null secret is treated as the empty string, so hashing never receives null.
        this.secret = secret == null ? "" : secret;
        this.encryptKeys = encryptKeys;
        // SHA-256 yields 32 bytes, so the AES key is 256 bits.
        this.keySpec = new SecretKeySpec(sha256(this.secret), "AES");
    }

    /**
     * 保存加密后的值；value为null时删除该键
     */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV for each write means the same value stored twice produces different stored
            // text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] data = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
            // commit writes synchronously before returning.
            prefs.edit().putString(storedKey(key), Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            // Failures here throw, whereas reads report failure as null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return 解密后的值；没有该键或无法解密时返回null
     */
    public String getString(String key) {
        String stored = prefs.getString(storedKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV and the rest is the ciphertext. Data shorter than
            // that, a different key or corrupted text all throw, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * 清空整个文件
     */
    public void clear() {
        // This removes every entry in the file, including any that were not written through this
        // class.
        prefs.edit().clear().commit();
    }

    /** 删除一个键 */
    public void remove(String key) {
        prefs.edit().remove(storedKey(key)).commit();
    }

    private String storedKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        // The hash is deterministic, so the same key always maps to the same stored name, but the
        // stored name does not show the key.
        return Base64.encodeToString(sha256(secret + key), Base64.NO_WRAP);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
