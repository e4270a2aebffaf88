/*
 * Checks that AppFeature.isSupported follows the list last given to setSupportedFeatures: listed
 * features are supported, unlisted ones are not, and an empty list supports none.
 */
package my.com.elnefen.mpos.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import my.com.elnefen.mpos.common.Enums.AppFeature;
import org.junit.Test;

public class EnumsTest {
    @Test
    public void onlyTheFeaturesTheBuildNamesAreSupported() {
        AppFeature.setSupportedFeatures(Arrays.asList(AppFeature.MMPQR, AppFeature.Printer));
        assertTrue(AppFeature.MMPQR.isSupported());
        assertFalse(AppFeature.TipAmount.isSupported());
        AppFeature.setSupportedFeatures(Collections.<AppFeature>emptyList());
        assertFalse(AppFeature.MMPQR.isSupported());
    }
}
