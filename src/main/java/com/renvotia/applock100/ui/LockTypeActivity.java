/*
 * Shows a settings screen where the user picks how apps are locked: PIN, pattern or fingerprint.
 * The stored int "valid_locktype" decides which of the three ImageButton marks is visible.
 * onCreate and onStart both read it, and because onStart runs after onCreate, its mapping is the
 * one seen on screen. Tapping the PIN or pattern row opens ChangePinActivity or
 * ChangePatternActivity, while the fingerprint row changes the stored type in place. The
 * fingerprint row is hidden when the device reports no fingerprint hardware.
 */
package com.renvotia.applock100.ui;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.Utils;

public class LockTypeActivity extends BaseActivity {

    /**
     * Read only by the FingerprintManagerCompat branch below.
     */
    Context context;
    /**
     * Marks that show the stored lock type by their visibility alone; no click handlers are
     * attached to them here.
     */
    ImageButton fingerButton, pinButton, patternButton;

    /**
     * Clickable rows: pin and pattern open their change screens, and finger changes the stored
     * type.
     */
    RelativeLayout finger, pin, pattern;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locktype);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Password Type");
        }

        pin = (RelativeLayout) findViewById(R.id.pin);

        pattern = (RelativeLayout) findViewById(R.id.pattern);
        finger = (RelativeLayout) findViewById(R.id.finger);

        pinButton = (ImageButton) findViewById(R.id.pinButton);
        patternButton = (ImageButton) findViewById(R.id.patternButton);
        fingerButton = (ImageButton) findViewById(R.id.fingerButton);

        // Maps the stored type to marks: 1 shows the PIN mark, 2 the fingerprint mark, and 0 both
        // the pattern and fingerprint marks. Any other value leaves the layout defaults. onStart
        // runs right after this and sets the marks again.
        if (Utils.getIntFromUserDefaults(LockTypeActivity.this, "valid_locktype") == 1) {
            pinButton.setVisibility(View.VISIBLE);
            patternButton.setVisibility(View.GONE);
            fingerButton.setVisibility(View.GONE);

        } else if (Utils.getIntFromUserDefaults(LockTypeActivity.this, "valid_locktype") == 2) {
            pinButton.setVisibility(View.GONE);
            patternButton.setVisibility(View.GONE);
            fingerButton.setVisibility(View.VISIBLE);

        } else if (Utils.getIntFromUserDefaults(LockTypeActivity.this, "valid_locktype") == 0) {
            pinButton.setVisibility(View.GONE);
            patternButton.setVisibility(View.VISIBLE);
            fingerButton.setVisibility(View.VISIBLE);
        }


        // The listener only starts the change screen and saves nothing itself; the marks are
        // refreshed by onStart when this screen comes back into view.
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LockTypeActivity.this, ChangePinActivity.class);
                startActivity(intent);

            }
        });

        pattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LockTypeActivity.this, ChangePatternActivity.class);
                startActivity(intent);
            }
        });



        // On API 23 and up, the platform FingerprintManager is used, and a device without hardware
        // has the whole fingerprint row hidden. If hardware is present but USE_FINGERPRINT is not
        // granted, onCreate returns here. The fingerprint row then gets no click listener and
        // keeps its layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            if (!fingerprintManager.isHardwareDetected()) {
                finger.setVisibility(View.GONE);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }else{
                finger.setVisibility(View.VISIBLE);
            }
        }else {
            if (getSystemService(Context.FINGERPRINT_SERVICE) != null) {
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

                if (!fingerprintManager.isHardwareDetected()) {
                    finger.setVisibility(View.GONE);
                } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    finger.setVisibility(View.VISIBLE);
                }
            }else {
                // Used below API 23 when the platform fingerprint service is absent. The same
                // three outcomes apply: hide the row, return early, or show the row.
                FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);

                if (!fingerprintManagerCompat.isHardwareDetected()) {
                    finger.setVisibility(View.GONE);
                } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    finger.setVisibility(View.VISIBLE);
                }
            }
        }



        // On API 23 and up, a tap toggles fingerprint. For example, with 1 stored and the finger
        // mark hidden, the finger mark is shown, the other two are hidden and 2 is saved. Below
        // API 23, a tap only shows the fingerprint alert, and that is skipped while the activity
        // is finishing.
        finger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (fingerButton.getVisibility() == View.GONE){
                        fingerButton.setVisibility(View.VISIBLE);
                        pinButton.setVisibility(View.GONE);
                        patternButton.setVisibility(View.GONE);

                        Utils.saveIntToUserDefaults(LockTypeActivity.this, "valid_locktype", 2);


                        Log.d("Finger==","true");

                    } else {
                        fingerButton.setVisibility(View.GONE);
                        // Turning fingerprint off keeps 0 if 0 was stored. Any other stored value
                        // becomes 1 (PIN). The mark moves to the stored type.
                        if (Utils.getIntFromUserDefaults(LockTypeActivity.this, "valid_locktype") == 0) {
                            Utils.saveIntToUserDefaults(LockTypeActivity.this, "valid_locktype", 0);
                            patternButton.setVisibility(View.VISIBLE);
                        } else {
                            Utils.saveIntToUserDefaults(LockTypeActivity.this, "valid_locktype", 1);
                            pinButton.setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    if (!isFinishing()) {
                        showDialog(LockTypeActivity.this, getResources().getString(R.string.alert_fingerprint));
                    }
                }

            }
        });
    }

    /**
     * Runs on first show and again each time a change screen returns, so the marks follow
     * valid_locktype as it is then. Here any value other than 1 or 2 shows the pattern mark alone.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Utils.getIntFromUserDefaults(LockTypeActivity.this, "valid_locktype") == 1){
            pinButton.setVisibility(View.VISIBLE);
            patternButton.setVisibility(View.GONE);
            fingerButton.setVisibility(View.GONE);

        }else if (Utils.getIntFromUserDefaults(LockTypeActivity.this, "valid_locktype") == 2){
            pinButton.setVisibility(View.GONE);
            patternButton.setVisibility(View.GONE);
            fingerButton.setVisibility(View.VISIBLE);
        }else{
            pinButton.setVisibility(View.GONE);
            patternButton.setVisibility(View.VISIBLE);
            fingerButton.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar Up arrow acts as Back, and the item is still passed to the superclass, whose
        // result is returned.
        if (item.getItemId()==android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
