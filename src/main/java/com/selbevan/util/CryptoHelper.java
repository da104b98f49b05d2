package com.selbevan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.selbevan.SelbevanApplication;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values the app stores (preferences, the token backup) with AES; the key is generated on the device
 * on first use and kept in the app's private preferences. Output: Base64 of IV + cipher text.
 */
public class CryptoHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PREFS_NAME = "crypto";
    private static final String KEY_PREF = "key";
    private static final int IV_LENGTH = 16;

    private static CryptoHelper instance;
    private final SecretKey key;

    private CryptoHelper(Context context) {
        key = loadKey(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public static synchronized CryptoHelper getInstance() {
        if (instance == null) {
            instance = new CryptoHelper(SelbevanApplication.getInstance());
        }
        return instance;
    }

    public String encrypt(String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public String decrypt(String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            byte[] input = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(input, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    private static SecretKey loadKey(SharedPreferences preferences) {
        String stored = preferences.getString(KEY_PREF, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey generated = generator.generateKey();
            preferences.edit().putString(KEY_PREF, Base64.encodeToString(generated.getEncoded(), Base64.NO_WRAP)).commit();
            return generated;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no AES key", e);
        }
    }
}
