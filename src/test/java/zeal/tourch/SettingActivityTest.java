/*
 * Checks that the settings screen saves its led and screen check boxes straight into the
 * zealtourch preferences. It also checks that on a phone without a camera flash the led box is
 * hidden and led is cleared at the next save. Every test goes through open(), which sets the flash
 * feature before the activity is built, so the activity sees it while it is created.
 */
package zeal.tourch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * This is the same preferences file the activity writes. JUnit makes a new instance for each
     * test, so this is fetched again from the fresh application every test.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("zealtourch", Context.MODE_PRIVATE);

    /**
     * The flash feature must be set before buildActivity, because the activity reads it during
     * setup(). setup() runs create, start and resume, so the views can be clicked at once.
     */
    SettingActivity open(boolean flash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void ledBoxStoresLed() {
        SettingActivity activity = open(true);
        // The preference is read right after each click, so every toggle must be saved at once
        // rather than when the screen closes.
        activity.findViewById(R.id.chk_led).performClick();
        assertTrue(prefs.getBoolean("led", false));
        activity.findViewById(R.id.chk_led).performClick();
        assertFalse(prefs.getBoolean("led", true));
    }

    @Test
    public void screenBoxStoresScreen() {
        SettingActivity activity = open(true);
        activity.findViewById(R.id.chk_screen).performClick();
        assertTrue(prefs.getBoolean("screen", false));
    }

    @Test
    public void withoutFlashLedBoxIsHiddenAndLedFalseAtNextCommit() {
        prefs.edit().putBoolean("led", true).commit();
        SettingActivity activity = open(false);
        assertEquals(View.GONE, activity.findViewById(R.id.chk_led).getVisibility());
        // Launching alone leaves the stored true in place. Led only turns false once another box
        // is clicked and the settings are saved again.
        assertTrue(prefs.getBoolean("led", false));
        activity.findViewById(R.id.chk_screen).performClick();
        assertFalse(prefs.getBoolean("led", true));
    }
}
