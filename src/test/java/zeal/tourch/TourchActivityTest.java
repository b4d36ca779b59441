/*
 * Drives the torch main screen under Robolectric: the flash, the white screen light, the rate,
 * privacy and settings links, the low-battery warning, the one-time home-screen shortcut, and what
 * resume and pause do with the stored flags, camera and wake lock. Before every test, phone() sets
 * up a device with a flash, a granted camera permission and a half-full battery. Tests that need
 * other conditions change these before calling launch(). launch() finds the launcher activity from
 * the manifest, builds it through setup() and idles the main looper. tap() and shown() then act on
 * its views by id.
 */
package zeal.tourch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TourchActivityTest {
    Application app;
    /**
     * Set by launch(). Each call replaces both fields, so assertions always target the latest
     * activity.
     */
    ActivityController<TourchActivity> controller;
    TourchActivity activity;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Fifty of a hundred keeps the low-battery warning off unless a test lowers it.
        battery(50, 100);
    }

    /**
     * A sticky broadcast lets the activity read the latest level whenever it asks, even after
     * launch. Each call replaces the previous sticky intent.
     */
    void battery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names, as the launcher does. */
    @SuppressWarnings("unchecked")
    TourchActivity launch() throws Exception {
        // The query is limited to this package. get(0) throws if the manifest declares no
        // MAIN/LAUNCHER activity here.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("zeal.tourch");
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        main.setClassName(app, name);
        // The cast is unchecked, so a launcher entry that is not a TourchActivity only fails with
        // a ClassCastException when controller.get() is assigned below.
        controller = Robolectric.buildActivity((Class<TourchActivity>) Class.forName(name), main).setup();
        activity = controller.get();
        // Runs work that was posted to the main looper during setup, such as the stub banner's
        // onAdLoaded callback, so the checks that follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Keeps only the launcher's install-shortcut broadcasts out of every broadcast the app has
     * sent in this test.
     */
    List<Intent> shortcutBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).toList();
    }

    @Test
    public void launchShowsScreenHoldsWakeLockAndAsksForShortcut() throws Exception {
        launch();
        for (int id : new int[]{R.id.rl_top, R.id.img_setting, R.id.img_rating, R.id.tvPrivacyPolicy,
                R.id.img_led_off, R.id.text_led, R.id.img_screen_off, R.id.text_screen, R.id.adLayout}) {
            assertTrue(shown(id));
        }
        // getLatestWakeLock is the last wake lock created in the app, so this passes only if
        // launch acquired one and still holds it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Torch", shortcutBroadcasts().get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // This stored flag is what must stop a second request, as the next test checks.
        assertTrue(app.getSharedPreferences("zealtourch", Context.MODE_PRIVATE).getBoolean("shortcut", false));
        // Masks out the underline bit of the paint flags. A nonzero result means the policy link
        // is drawn underlined.
        assertTrue((((TextView) activity.findViewById(R.id.tvPrivacyPolicy)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }

    @Test
    public void shortcutIsAskedForOnFirstLaunchOnly() throws Exception {
        launch();
        // The second launch builds a new activity in the same application, so the stored flag and
        // the broadcast record carry over from the first.
        launch();
        assertEquals(1, shortcutBroadcasts().size());
    }

    @Test
    public void ledOnTurnsTorchOnAndWarnsOfLowBattery() throws Exception {
        // 19 of 100 is 19 percent, below the 20 percent that the next test shows gives no warning.
        battery(19, 100);
        launch();
        tap(R.id.img_led_off);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertTrue(shown(R.id.img_led_on));
        assertFalse(shown(R.id.img_led_off));
        assertEquals("Battery is low.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledOnAtTwentyPercentBatteryDoesNotWarn() throws Exception {
        battery(20, 100);
        launch();
        tap(R.id.img_led_off);
        assertTrue(shown(R.id.img_led_on));
        // Null means no toast was shown at all in this test, not just no battery warning.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledOnWithoutPermissionOnlyAsksAndWithoutFlashToasts() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        launch();
        tap(R.id.img_led_off);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.camera);
        assertTrue(shown(R.id.img_led_off));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The flash is removed after launch, so this tap shows that the feature is checked at
        // click time.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        tap(R.id.img_led_off);
        assertEquals("Phone does not support flash light.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.camera);
        assertTrue(shown(R.id.img_led_off));
    }

    @Test
    public void ledOffReleasesCamera() throws Exception {
        launch();
        tap(R.id.img_led_off);
        // Kept before switching off, because the activity clears its own field when it releases
        // the camera.
        Camera camera = activity.camera;
        tap(R.id.img_led_on);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.camera);
        assertTrue(shown(R.id.img_led_off));
    }

    /**
     * Checks both screen-light states at once: the rl_main background colour, the colour of both
     * labels, and whether the top bar shows. The cast requires a plain colour background.
     */
    void assertScreenLight(int background, int text, boolean topShown) {
        assertEquals(background, ((ColorDrawable) activity.findViewById(R.id.rl_main).getBackground()).getColor());
        assertEquals(text, ((TextView) activity.findViewById(R.id.text_led)).getCurrentTextColor());
        assertEquals(text, ((TextView) activity.findViewById(R.id.text_screen)).getCurrentTextColor());
        assertEquals(topShown, shown(R.id.rl_top));
    }

    @Test
    public void screenLightOnTurnsScreenWhite() throws Exception {
        launch();
        tap(R.id.img_screen_off);
        assertScreenLight(Color.WHITE, Color.BLACK, false);
        // 1.0 is full window brightness. A delta of 0 demands the exact value.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(shown(R.id.img_screen_on));
    }

    @Test
    public void screenLightOffTurnsScreenBlack() throws Exception {
        launch();
        tap(R.id.img_screen_off);
        tap(R.id.img_screen_on);
        assertScreenLight(Color.BLACK, Color.WHITE, true);
        assertTrue(shown(R.id.img_screen_off));
    }

    @Test
    public void rateOpensMarketOrToasts() throws Exception {
        launch();
        tap(R.id.img_rating);
        assertEquals("market://details?id=zeal.tourch", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, startActivity throws when no activity resolves the intent, which drives
        // the activity into its toast path.
        shadowOf(app).checkActivities(true);
        tap(R.id.img_rating);
        assertEquals("Unable to find Google Play.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyOpensBrowserOrToasts() throws Exception {
        launch();
        tap(R.id.tvPrivacyPolicy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://apps.example/privacy-policy.html", intent.getDataString());
        shadowOf(app).checkActivities(true);
        tap(R.id.tvPrivacyPolicy);
        assertEquals("Could not find browser.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingOpensSettingActivity() throws Exception {
        launch();
        tap(R.id.img_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batteryLevelIsPercentOrFiftyWithoutExtras() throws Exception {
        launch();
        // 3 of 4 must give 75, so the level is scaled to a percent: 3 * 100 / 4 = 75.
        battery(3, 4);
        assertEquals(75, activity.getBatteryLevel());
        // An intent without extras replaces the sticky one. With no level or scale, the method
        // must fall back to 50.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(50, activity.getBatteryLevel());
    }

    @Test
    public void resumeAppliesStoredFlagsAndPauseReleases() throws Exception {
        // Both flags are stored before launch, so resume must turn on the torch and the white
        // screen with no tap.
        app.getSharedPreferences("zealtourch", Context.MODE_PRIVATE).edit()
                .putBoolean("led", true).putBoolean("screen", true).commit();
        launch();
        Camera camera = activity.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shown(R.id.img_led_on));
        assertScreenLight(Color.WHITE, Color.BLACK, false);

        // pause() runs only onPause and leaves the activity alive, so the camera release and
        // wake-lock drop must happen there.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A camera that another app holds: opening it fails, as on a phone. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Only the no-argument open() is replaced. All other ShadowCamera behaviour stays as is.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void resumeWithStoredLedAndBusyCameraShowsTorchOff() throws Exception {
        app.getSharedPreferences("zealtourch", Context.MODE_PRIVATE).edit().putBoolean("led", true).commit();
        launch();
        // A failed open must leave camera null and the off icon showing, not crash the launch.
        assertNull(activity.camera);
        assertTrue(shown(R.id.img_led_off));
        assertFalse(shown(R.id.img_led_on));
    }
}
