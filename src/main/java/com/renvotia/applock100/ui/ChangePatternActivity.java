/*
 * Lets the user set a new unlock pattern by drawing it twice. The first draw of at least four dots
 * is held in tempPattern and the title changes to Confirm Pattern. A matching second draw stores
 * lock type 0 and the pattern string through Utils. A mismatch shows a toast, clears the grid and
 * vibrates when the Vibrate preference is Yes. After saving, a forgot-password flow starts
 * DashboardActivity in a cleared task; otherwise the activity returns RESULT_OK and finishes.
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
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.Utils;

/**
 * Change pattern Activity.
 */
public class ChangePatternActivity extends BaseActivity {

    PatternView patternView;
    private String patternString;
    /**
     * Empty until the first valid draw, then it holds that draw for the confirm step. It is never
     * reset on a mismatch, so every later draw is compared with the first one.
     */
    private String tempPattern = "";
    /**
     * Boxed, but filled from getBooleanExtra with a default of false, so it is never null when it
     * is unboxed at the save step.
     */
    Boolean fromForgetPassword;

    /**
     * One Toast is reused for every message, so a new message replaces the text on screen instead
     * of queueing another toast.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepattern);
        fromForgetPassword = getIntent().getBooleanExtra("fromForgetPassword", false);

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Set Pattern");
        }
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                // Patterns of three dots or fewer are rejected and cleared. A three-dot L is
                // refused; a four-dot square goes on to the first-draw or confirm step.
                if (patternView.getPattern().size() <= 3) {

                    toast.setText("Please choose atleast 4 dots.");
                    toast.show();
                    patternView.clearPattern();
                } else {
                    String pattern = patternView.getPatternString();
                    Log.d("ChangePatternActivity", patternView.getPattern().size() + " dots");
                    if (TextUtils.isEmpty(tempPattern)) {
                        tempPattern = pattern;
                        patternView.clearPattern();
                        getSupportActionBar().setTitle("Confirm Pattern");
                        toast.setText("Confirm Pattern");
                        toast.show();
                    } else {

                        if (pattern.equals(tempPattern)) {
                            Utils.saveIntToUserDefaults(ChangePatternActivity.this, "valid_locktype", 0);
                            Utils.saveToUserDefaults(ChangePatternActivity.this, "valid_pattern", pattern);
                            // NEW_TASK together with CLEAR_TASK removes the activities already in
                            // the dashboard's task, so Back does not lead to the reset screens. On
                            // the other path RESULT_OK tells the caller that a new pattern was
                            // stored.
                            if (fromForgetPassword) {
                                Intent i = new Intent(ChangePatternActivity.this, DashboardActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        } else {
                            toast.setText("Pattern not matched.");
                            toast.show();
                            patternView.clearPattern();
                            // getpreferences returns "0" for a missing key, so the phone vibrates
                            // only when Vibrate has been saved as "Yes", in any letter case.
                            if (getpreferences("Vibrate").equalsIgnoreCase("Yes")) {
                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(200);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Reads from the private preferences file named pref, falling back to "0" when the key is
     * absent.
     */
    private String getpreferences(String key) {
        final SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString(key, "0");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back, so it leaves without saving any half-entered pattern.
        // super is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
