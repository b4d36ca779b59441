/*
 * Main torch screen that drives two light sources: the camera flash in torch mode and a white,
 * full-brightness screen. ledOn and screenOn hold the current state; click handlers and onResume
 * change them, then call toggleFlash, updateScreen and updateButtons to apply that state to the
 * hardware, the window and the on/off images. onResume starts from the values SettingActivity
 * saved and takes a full wake lock, and onPause releases the lock and the camera, so the two must
 * stay paired. It also shows a banner ad, opens rating and privacy links, and sends a one-time
 * home-screen shortcut request.
 */
package zeal.tourch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class TourchActivity extends Activity implements View.OnClickListener {

    /**
     * Open camera while the torch is lit, null otherwise; toggleFlash, onPause and onDestroy are
     * the only places that release it.
     */
    Camera camera = null;

    boolean ledOn, screenOn, shortcutCreated;
    /**
     * Created in onCreate, acquired in onResume and released in onPause; each acquire must be
     * matched by one release.
     */
    PowerManager.WakeLock wakeLock;
    RelativeLayout mainLayout, topLayout;
    ImageView settingButton, ledOnButton, screenOnButton, ledOffButton, screenOffButton, ratingButton;
    TextView ledText, screenText, privacyText;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Shows exactly one image of each on/off pair to match ledOn and screenOn; the visible image
     * is the one whose tap flips the state, so ledOn true shows img_led_on, whose click turns the
     * torch off. INVISIBLE, unlike GONE, keeps the hidden image's layout space.
     */
    private void updateButtons() {
        if (ledOn == false) {
            ledOnButton.setVisibility(View.INVISIBLE);
            ledOffButton.setVisibility(View.VISIBLE);
        } else {
            ledOnButton.setVisibility(View.VISIBLE);
            ledOffButton.setVisibility(View.INVISIBLE);
        }
        if (screenOn == false) {
            screenOnButton.setVisibility(View.INVISIBLE);
            screenOffButton.setVisibility(View.VISIBLE);
        } else {
            screenOnButton.setVisibility(View.VISIBLE);
            screenOffButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies ledOn to the flash. Turning on opens the camera, sets torch flash mode and starts
     * the preview; Camera.open and the parameter calls can throw, and callers catch that, set
     * ledOn false and call again so a camera opened before the failure is released. Turning off
     * stops and releases the camera only if one is held, so repeated off calls have no effect.
     */
    private void toggleFlash() {
        if (ledOn) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } else {
                Toast.makeText(TourchActivity.this, "Phone does not support flash light.", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    /**
     * A true screenOn means the white screen-light mode, with dark text and full brightness.
     * Otherwise the screen keeps the user's own brightness.
     */
    private void updateScreen() {
        if (screenOn) {
            mainLayout.setBackgroundColor(Color.WHITE);
            ledText.setTextColor(Color.BLACK);
            screenText.setTextColor(Color.BLACK);
            // The changed brightness only takes effect once the attributes are passed back through
            // setAttributes.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getWindow().setAttributes(layoutParams);
        } else {
            mainLayout.setBackgroundColor(Color.BLACK);
            ledText.setTextColor(Color.WHITE);
            screenText.setTextColor(Color.WHITE);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(layoutParams);
        }
    }


    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast, which registerReceiver returns when given
     * a null receiver, so no receiver stays registered. The level is scaled to a percentage and
     * truncated: level 45 with scale 100 gives 45, level 3 with scale 5 gives 60.
     */
    public int getBatteryLevel() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Falls back to 50 when the battery extras are missing
        if (level == -1 || scale == -1) {
            return 50;
        }
        return (int) (((float) level / scale) * 100.0f);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_led_off:
                // Without camera permission the tap only requests it, with request code 1, and
                // leaves the torch off; the user taps again once it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    Toast.makeText(TourchActivity.this, "Phone does not support flash light.", Toast.LENGTH_SHORT).show();
                    return;
                }

                ledOn = true;
                // A camera that cannot be opened or set up is released, and the buttons stay off.
                try {
                    toggleFlash();
                } catch (Exception e) {
                    ledOn = false;
                    toggleFlash();
                }

                updateButtons();

                // Warns after switching on when the charge is below 20 percent; the fallback value
                // of 50 never triggers it.
                if (getBatteryLevel() < 20) {
                    Toast.makeText(this, "Battery is low.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_rating:
                try {
                    // Opens the store page for this package by its market URI; the catch covers
                    // devices with no activity that handles that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "zeal.tourch")));
                } catch (Exception e) {
                    Toast.makeText(TourchActivity.this, "Unable to find Google Play.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_led_on:
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    Toast.makeText(TourchActivity.this, "Phone does not support flash light.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Failures while turning off are ignored, and the state and images still switch to
                // off.
                ledOn = false;
                try {
                    toggleFlash();
                } catch (Exception e) {
                }
                updateButtons();
                break;
            case R.id.img_screen_off:
                // The screen light hides the top layout; onResume sets the same visibility from
                // screenOn.
                topLayout.setVisibility(View.INVISIBLE);
                screenOn = true;
                updateScreen();
                updateButtons();
                break;
            case R.id.img_screen_on:
                topLayout.setVisibility(View.VISIBLE);
                screenOn = false;
                updateScreen();
                updateButtons();
                break;
            case R.id.img_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.tvPrivacyPolicy:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/privacy-policy.html")));
                } catch (Exception e) {
                    Toast.makeText(TourchActivity.this, "Could not find browser.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourch);

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_id_banner));
        final AdView adView = findViewById(R.id.adLayout);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            // Shows the banner once the listener reports it
            @Override
            public void onAdLoaded()
            {
                Log.d("TorchAds","ad loaded");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                Log.d("TorchAds","ad failed");
                super.onAdFailedToLoad(errorCode);
            }
        });


        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on while held, so the torch screen does not dim or
        // sleep between onResume and onPause.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My wakelook");

        mainLayout = findViewById(R.id.rl_main);
        topLayout = findViewById(R.id.rl_top);

        settingButton = findViewById(R.id.img_setting);
        ledOnButton = findViewById(R.id.img_led_on);
        screenOnButton = findViewById(R.id.img_screen_on);

        ledOffButton = findViewById(R.id.img_led_off);
        screenOffButton = findViewById(R.id.img_screen_off);

        ratingButton = findViewById(R.id.img_rating);
        privacyText = findViewById(R.id.tvPrivacyPolicy);
        // Adds the underline flag to the existing paint flags so the privacy text reads as a link.
        privacyText.setPaintFlags(privacyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ledText = findViewById(R.id.text_led);
        screenText = findViewById(R.id.text_screen);

        ledOnButton.setOnClickListener(this);
        screenOnButton.setOnClickListener(this);
        ledOffButton.setOnClickListener(this);
        screenOffButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        ratingButton.setOnClickListener(this);
        privacyText.setOnClickListener(this);

        prefs = getSharedPreferences("zealtourch", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The shortcut request is sent only while the "shortcut" flag is unset, and the flag is
        // committed right after, so it goes out once unless the preferences are cleared.
        shortcutCreated = prefs.getBoolean("shortcut", false);
        if (shortcutCreated == false) {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setClassName("zeal.tourch", getClass().getName());        //ON PRESS THIS ACTIVITY WILL BE LOADED
            Intent intent = new Intent();

            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Torch");
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(TourchActivity.this, R.drawable.icon));

            // Launcher install-shortcut broadcast; the launcher reads the target intent, label and
            // icon from the extras above.
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);
            shortcutCreated = true;
            prefsEditor.putBoolean("shortcut", true);
            prefsEditor.commit();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera the same way onPause does, for a destroy that finds it still held.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera != null) {
                ledOn = false;
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Balances the acquire in onResume.
        wakeLock.release();


        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera != null) {
                // ledOn is cleared along with the camera; onResume reloads it from preferences in
                // any case.
                ledOn = false;
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        wakeLock.acquire();

        // State comes from the settings each time the screen returns to the front, not from the
        // last tap, so a torch switched on by tapping comes back off after a pause unless the LED
        // setting is on.
        ledOn = prefs.getBoolean("led", false);
        screenOn = prefs.getBoolean("screen", false);

        updateButtons();
        // Without the permission, or while another app holds the camera, the torch stays off and
        // a camera that opened but could not be set up is released.
        try {
            toggleFlash();
        } catch (Exception e) {
            ledOn = false;
            toggleFlash();
            updateButtons();
        }
        // Runs after the flash step so the background, text colours and brightness follow the
        // loaded screenOn value.
        updateScreen();

        if (screenOn == true) {
            topLayout.setVisibility(View.INVISIBLE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
        }
    }
}
