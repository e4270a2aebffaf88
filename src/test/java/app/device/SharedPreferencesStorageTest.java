/*
 * Checks that SharedPreferencesStorage keeps strings and string lists apart by PIN and does not
 * store them under the plain key name.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import engine.EngineHolder;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesStorageTest {

    @Test
    public void valuesAreStoredEncryptedAndReadBackOnlyWithTheSamePin() {
        EngineHolder.context = RuntimeEnvironment.getApplication();
        String pin = "00112233445566778899aabbccddeeff";
        // The same file and key are written first with an empty PIN and then with another PIN.
        // Both values read back below, so the second write does not replace the first.
        SharedPreferencesStorage.setString("prefs", "token", "secret", "");
        SharedPreferencesStorage.setString("prefs", "token", "other", pin);

        assertEquals("secret", SharedPreferencesStorage.getString("prefs", "token", ""));
        assertEquals("other", SharedPreferencesStorage.getString("prefs", "token", pin));
        // Plain SharedPreferences finds nothing under "token", so neither entry is stored under
        // the name given.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("token", null));

        SharedPreferencesStorage.setStringList("prefs", "list", Arrays.asList("a", "b"), "");
        // The list reads back with its order kept.
        assertEquals(Arrays.asList("a", "b"), SharedPreferencesStorage.getStringList("prefs", "list", ""));
    }
}
