/*
 * Takes the PIN in two passes through one field: the first accepted entry is held in tempPin, and
 * the second must equal it. A match saves lock type 1 and the PIN in user defaults. It then opens
 * a fresh DashboardActivity task when started with fromForgetPassword, and otherwise returns
 * RESULT_OK to the caller. A mismatch clears the field and may vibrate, depending on the Vibrate
 * preference.
 */
package com.renvotia.applock100.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.Utils;

/**
 * Change PIN Activity: a four-digit PIN entered twice.
 */
public class ChangePinActivity extends BaseActivity {

    EditText etPin;
    TextView tvDone;
    /**
     * An empty value means the first PIN has not been taken yet.
     */
    private String tempPin = "";
    /**
     * Read from the intent extra with false as the default, so a plain launch returns to its
     * caller.
     */
    Boolean fromForgetPassword;

    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepin);
        fromForgetPassword = getIntent().getBooleanExtra("fromForgetPassword", false);

        // One Toast is reused for every message, so a new text replaces the one on screen instead
        // of waiting behind it.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Set PIN");
        }
        etPin = (EditText) findViewById(R.id.etPin);
        tvDone = (TextView) findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = etPin.getText().toString();
                // Shorter entries are refused at either step. For example, 123 gives the warning
                // and leaves tempPin unchanged, while 12345 passes this check, since only a lower
                // bound is tested.
                if (pin.length() < 4) {
                    toast.setText("Please enter 4 digits.");
                    toast.show();
                } else if (TextUtils.isEmpty(tempPin)) {
                    tempPin = pin;
                    etPin.setText("");
                    getSupportActionBar().setTitle("Confirm PIN");
                    toast.setText("Confirm PIN");
                    toast.show();
                } else if (pin.equals(tempPin)) {
                    // The confirmed PIN becomes the active lock by storing lock type 1 together
                    // with it.
                    Utils.saveIntToUserDefaults(ChangePinActivity.this, "valid_locktype", 1);
                    Utils.saveToUserDefaults(ChangePinActivity.this, "valid_password", pin);
                    if (fromForgetPassword) {
                        Intent i = new Intent(ChangePinActivity.this, DashboardActivity.class);
                        // NEW_TASK with CLEAR_TASK drops every activity of the current task, so
                        // back from the new dashboard cannot return to this screen.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } else {
                    // tempPin is kept, so only the confirmation is asked again.
                    toast.setText("PIN not matched.");
                    toast.show();
                    etPin.setText("");
                    // getpreferences returns "0" when Vibrate is unset. The phone therefore
                    // vibrates only when the value was saved as Yes, in any letter case.
                    if (getpreferences("Vibrate").equalsIgnoreCase("Yes")) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(200);
                    }
                }
            }
        });
    }

    private String getpreferences(String key) {
        final SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString(key, "0");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
