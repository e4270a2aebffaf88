/*
 * Plain values go straight to a named preferences file through getValue and setValue and their
 * aliases, while sealed values pass through seal on the way in and open on the way out. Lists are
 * turned into a JSON array of Gson trees before sealing, and parsed element by element after
 * opening. Every write uses apply, so it returns before the file is written to disk. One Gson from
 * JsonUtils.createGson serves every list read and write, so both sides use the same field mapping.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.json.JsonUtils;
import mpos.model.AppConfig;

/**
 * The app's stored values, each in a tab (a shared-preferences file) under a key. The session
 * values and the logs kept for later upload are sealed with the user data key (UDK) that the
 * caller passes: AES-GCM under the SHA-256 of that key. A value that cannot be opened with the
 * key reads as absent.
 */
public final class PrefsHelper {
    /**
     * Shared by every seal, so each sealed value gets a fresh 12-byte nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = JsonUtils.createGson();

    private PrefsHelper() {
    }

    /**
     * Each call looks the file up by name from AppConfig's context, so that context must be set
     * before any read or write.
     */
    private static SharedPreferences tab(String tab) {
        return AppConfig.getContext().getSharedPreferences(tab, Context.MODE_PRIVATE);
    }

    public static String getValue(String tab, String key) {
        // Null when the key is absent.
        return tab(tab).getString(key, null);
    }

    public static void setValue(String tab, String key, String value) {
        // Under SharedPreferences rules a null value removes the key.
        tab(tab).edit().putString(key, value).apply();
    }

    public static String getString(String tab, String key) {
        return getValue(tab, key);
    }

    /**
     * The default is returned only when the key is absent.
     */
    public static String getString(String tab, String key, String defaultValue) {
        return tab(tab).getString(key, defaultValue);
    }

    public static void putString(String tab, String key, String value) {
        setValue(tab, key, value);
    }

    /**
     * Removes every key in the tab, sealed ones included.
     */
    public static void clearTab(String tab) {
        tab(tab).edit().clear().apply();
    }

    public static String getSessionString(String tab, String key, String userDataKey) {
        // Null when nothing is stored, when no key is given, or when the value was sealed under
        // another key.
        return open(getValue(tab, key), userDataKey);
    }

    public static void putSessionString(String tab, String key, String value, String userDataKey) {
        // A null value removes the key instead of being sealed; sealing the same value twice gives
        // different text because each seal draws a new nonce.
        setValue(tab, key, value == null ? null : seal(value, userDataKey));
    }

    /** The stored list, each entry read as the class named; null when none is stored. */
    public static List getList(String tab, String key, String className, String userDataKey) {
        String json = open(getValue(tab, key), userDataKey);
        if (json == null) {
            return null;
        }
        try {
            // className must be a fully qualified name that Class.forName can load; Gson turns
            // each array element into an object of that class.
            Class<?> type = Class.forName(className);
            List<Object> list = new ArrayList<>();
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                list.add(GSON.fromJson(element, type));
            }
            return list;
        } catch (ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static void putList(String tab, String key, List<?> list, String userDataKey) {
        if (list == null) {
            setValue(tab, key, null);
            return;
        }
        // Each item becomes a Gson tree by its runtime class, so getList must later be given a
        // class that matches.
        JsonArray array = new JsonArray();
        for (Object item : list) {
            array.add(GSON.toJsonTree(item));
        }
        setValue(tab, key, seal(array.toString(), userDataKey));
    }

    private static SecretKeySpec keyOf(String userDataKey) throws GeneralSecurityException {
        // The 32-byte digest makes an AES-256 key; the same key string always gives the same AES
        // key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(userDataKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static String seal(String value, String userDataKey) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit authentication tag.
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(userDataKey), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is nonce then ciphertext with its 16-byte tag; a 5-byte value gives 12 + 5 +
            // 16 = 33 bytes, which is 44 Base64 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Seal never returns null; a cipher failure surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String open(String stored, String userDataKey) {
        if (stored == null || userDataKey == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read back as the nonce, matching seal's layout.
            cipher.init(Cipher.DECRYPT_MODE, keyOf(userDataKey), new GCMParameterSpec(128, in, 0, 12));
            // A wrong key or altered text fails the tag check with a GeneralSecurityException;
            // text that is not Base64 throws IllegalArgumentException; both read as absent.
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
