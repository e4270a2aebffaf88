/*
 * Stores strings, string lists and Gson-serialised object lists in a named SharedPreferences file
 * through CryptoUtil. Lists pass through two layers. Objects become JSON strings with Gson, and
 * those strings are packed into a JSONArray whose text is stored as one value. Reading undoes each
 * layer in turn. The static preferences and editor fields are reassigned on every call and hold
 * whichever file was used last. getString, setString and clearPreferences are synchronized on the
 * class; the list methods are not, but they go through them.
 */
package app.device;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import app.codec.TextUtil;
import engine.EngineHolder;
import common.ConnectivityChecker;
import crypto.CryptoUtils.CryptoUtil;
import crypto.CryptoUtils.EncodingMode;

/**
 * Both the entry name and the value are encrypted. When TextUtil.isNullOrEmpty(pin) is true, the key
 * derived from the two constants is used. Otherwise pin itself is the key. A value can be found
 * again only with the same pin, and only if encrypt gives the same output for the same key and
 * name.
 */
public final class SharedPreferencesStorage {

  private static final String DEFAULT_KEY_PART_ONE = "38626631383331376564363933313136383835636233303366633063383534373065626636396239393334316237323230336666373966643938376638366465";
  private static final String DEFAULT_KEY_PART_TWO = "5a0603070e0a050e0354050c0603550f5c0d03565603000b525603505d04500252565552075d060d0d04510652555004030a035603005e05585e54530d01535c";
  public static SharedPreferences preferences;
  public static SharedPreferences.Editor editor;

  /**
   * Removes every entry of the file, whatever pin it was written with. commit writes
   * synchronously.
   */
  public static final synchronized void clearPreferences(final String preference) {
    SharedPreferencesStorage.preferences = EngineHolder.getContext()
        .getSharedPreferences(preference, 0);
    SharedPreferencesStorage.editor = SharedPreferencesStorage.preferences.edit();
    SharedPreferencesStorage.editor.clear();
    SharedPreferencesStorage.editor.commit();
  }

  /**
   * className must be loadable by Class.forName, and keyboardId serves as the pin. Any unknown
   * class makes the whole result null. For example, a stored element {"a":1} with the name of a
   * class that has a field a yields a one-element list of that class.
   */
  public static final List<Object> getObjectList(final String preference, final String key,
      final String className, final String keyboardId) {
    if (key == null || className == null) {
        return null;
    }
    final List<String> stringList = getStringList(preference, key, keyboardId);
    if (stringList == null) {
        return null;
    }

    final Gson gson = new GsonBuilder().create();
    List<Object> list = new ArrayList<>();
    try {
      for (final String next : stringList) {
        list.add(gson.fromJson(next, Class.forName(className)));
      }
    } catch (ClassNotFoundException ex) {
      if (EngineHolder.getEngine() != null && EngineHolder.getEngine().isVerboseEnabled()) {
        EngineHolder.getEngine().info("Fail to deserialize object array " + key);
      }
      return null;
    }
    // An empty result is returned as null, the same as a missing entry.
    if (list.size() > 0) {
        return list;
    }
    list = null;
    return list;
  }

  /**
   * Elements are read as strings, matching what setStringList writes. An empty stored string gives
   * null, and so does text that is not a JSON array.
   */
  public static final List<String> getStringList(final String preference, final String key, final String pin) {
    if (key == null) {
        return null;
    }
    final String string = getString(preference, key, pin);
    if (string == null) {
        return null;
    }
    if (string.length() <= 0) {
        return null;
    }

    JSONArray json;
    final List<String> list = new ArrayList<String>();
    try {
      json = new JSONArray(string);
      for (int i = 0; i < json.length(); ++i) {
        list.add((String) json.get(i));
      }
    } catch (JSONException ex) {
      if (EngineHolder.getEngine() != null) {
        if (EngineHolder.getEngine().isVerboseEnabled()) {
          EngineHolder.getEngine().info("Fail to deserialize array " + key);
        }
      }
      return null;
    }
    return list;
  }

  /**
   * The entry name is encrypted with the same key that setString used, so the lookup can find the
   * entry written there. The key is worked out again for the lookup and again for decryption. When
   * no entry matches, null is what reaches decrypt.
   */
  public static synchronized String getString(final String preference, final String key, final String pin) {
    if (key == null) {
        return null;
    }
    SharedPreferencesStorage.preferences = EngineHolder.getContext()
        .getSharedPreferences(preference, 0);
    final String value = SharedPreferencesStorage.preferences.getString(
        CryptoUtil.encrypt(TextUtil.isNullOrEmpty(pin)
            ? CryptoUtil.deriveKey(DEFAULT_KEY_PART_ONE, DEFAULT_KEY_PART_TWO) : pin, key,
            EncodingMode.EncodingModeHexKeyHexData), null);
    return CryptoUtil.decrypt(TextUtil.isNullOrEmpty(pin)
        ? CryptoUtil.deriveKey(DEFAULT_KEY_PART_ONE, DEFAULT_KEY_PART_TWO) : pin, value,
        EncodingMode.EncodingModeHexKeyHexData);
  }

  /**
   * Each element is turned into its own JSON string with Gson. A null list is passed on as null.
   */
  public static final void setObjectList(final String preference, final String key, final List<?> list, final String pin) {
    if (key == null) {
        return;
    }

    List<String> stringList = null;
    if (list != null) {
      final Gson gson = new GsonBuilder().create();
      stringList = new ArrayList<String>();
      for (final Object next : list) {
        stringList.add(gson.toJson(next));
      }
    }
    setStringList(preference, key, stringList, pin);
  }

  public static final void setStringList(final String preference, final String key, final List<String> list, final String pin) {
    if (key == null) {
        return;
    }
    JSONArray json = null;
    if (list != null) {
      json = new JSONArray();
      for (int i = 0; i < list.size(); ++i) {
        json.put((Object) list.get(i));
      }
    }
    // A null list and an empty one both end as a null value. For example, ["x"] is stored as the
    // text ["x"], and [] as null.
    final String s = (json == null || json.length() <= 0) ? null : json.toString();
    setString(preference, key, s, pin);
  }

  public static synchronized void setString(final String preference, final String key, final String value, final String pin) {
    if (key == null) {
        return;
    }
    SharedPreferencesStorage.preferences = EngineHolder.getContext()
        .getSharedPreferences(preference, 0);
    // A log line holding the entry name in plain text is written on every call.
    final String format = String
        .format(Locale.ENGLISH, "Potential 9994 in setString: key=%s", key);
    ConnectivityChecker.log("SharedPreferencesStorageUtilImpl", format);
    SharedPreferencesStorage.editor = SharedPreferencesStorage.preferences.edit();
    SharedPreferencesStorage.editor.putString(CryptoUtil.encrypt(
        TextUtil.isNullOrEmpty(pin) ? CryptoUtil.deriveKey(DEFAULT_KEY_PART_ONE, DEFAULT_KEY_PART_TWO) : pin, key, EncodingMode.EncodingModeHexKeyHexData),
        CryptoUtil.encrypt(TextUtil.isNullOrEmpty(pin) ? CryptoUtil.deriveKey(DEFAULT_KEY_PART_ONE, DEFAULT_KEY_PART_TWO) : pin, value, EncodingMode.EncodingModeHexKeyHexData));
    // commit writes synchronously before the method returns.
    SharedPreferencesStorage.editor.commit();
  }
}
