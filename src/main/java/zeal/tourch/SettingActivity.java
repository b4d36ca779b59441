/*
 * Settings screen with two check boxes that store whether the torch and the screen light should be
 * on, under the keys "led" and "screen" in the private "zealtourch" preferences, which
 * TourchActivity reads in onResume. onCreate loads the stored values into the boxes and registers
 * this activity as their change listener, and each later change is written and committed at once.
 * On a device without a camera flash the LED box is hidden.
 */
package zeal.tourch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class SettingActivity extends Activity implements OnCheckedChangeListener {
    CheckBox ledCheckBox, screenCheckBox;
    boolean ledOn, screenOn;

    SharedPreferences prefs;
    /**
     * Single editor taken in onCreate and reused for every write; values put on it reach storage
     * only at a commit.
     */
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any box other than chk_led is taken as the screen box, which holds because only the two
        // boxes registered in onCreate call this listener.
        switch (buttonView.getId()) {
            case R.id.chk_led:
                if (ledCheckBox.isChecked()) {
                    prefsEditor.putBoolean("led", true);
                } else {
                    prefsEditor.putBoolean("led", false);
                }
                break;
            default:
                if (screenCheckBox.isChecked()) {
                    prefsEditor.putBoolean("screen", true);
                } else {
                    prefsEditor.putBoolean("screen", false);
                }
                break;
        }

        // commit writes synchronously, so the value is stored before the torch screen's onResume
        // can read it.
        prefsEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_id_banner));
        final AdView adView = findViewById(R.id.adLayout);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            // Shows the banner once the listener reports it
            @Override
            public void onAdLoaded()
            {
                adView.setVisibility(View.VISIBLE);
            }
        });

        ledCheckBox = findViewById(R.id.chk_led);
        screenCheckBox = findViewById(R.id.chk_screen);
        // Listeners are attached before the stored state is applied below, so a setChecked that
        // changes a box's state runs onCheckedChanged and commits the same value again.
        ledCheckBox.setOnCheckedChangeListener(this);
        screenCheckBox.setOnCheckedChangeListener(this);

        prefs = getSharedPreferences("zealtourch", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        ledOn = prefs.getBoolean("led", false);
        screenOn = prefs.getBoolean("screen", false);

        if (ledOn) {
            ledCheckBox.setChecked(true);
        } else {
            ledCheckBox.setChecked(false);
        }

        if (screenOn) {
            screenCheckBox.setChecked(true);
        } else {
            screenCheckBox.setChecked(false);
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            ledCheckBox.setVisibility(View.GONE);
            prefsEditor.putBoolean("led", false);
        }


    }
}
