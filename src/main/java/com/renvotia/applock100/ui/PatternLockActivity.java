/*
 * Shows a pattern lock screen and checks the drawn pattern against the stored "valid_pattern". The
 * intent's "Data" extra picks the mode. "SetPatternActivity" leads to DashboardActivity on success
 * and shows a menu for recovery through a security question. Any other value writes "Lock" =
 * "True" into the "pref" preferences and closes the screen. "Lock" also shows the guarded app's
 * icon, loaded from the "Packagename" extra. A successful result from the dashboard is passed back
 * to this screen's caller. Any key press sends the user to the home screen, and releasing Back
 * closes the screen.
 */
package com.renvotia.applock100.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.AlertMessages;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

public class PatternLockActivity extends BaseActivity{

    public String TAG = "PatternLockActivity";
    Toast toast;
    PatternView patternView;
    /**
     * Package name from the "Packagename" extra, used only to load the app icon.
     */
    private String datas;

    RelativeLayout lout_main_passcode;
    ImageView lout_forgot_pass;
    /**
     * Mode string from the "Data" extra. When it is empty or null, none of the screen's handlers
     * are set up.
     */
    public String fromDataService;
    private AlertMessages message;
    /**
     * Stays null if the package is not found, which leaves img_dot with no image.
     */
    Drawable icon;
    private ImageView img_dot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);

        Log.e(TAG, "PatternLockActivity called");

        AdView mAdView = (AdView) findViewById(R.id.adView);
        loadBannerAds(mAdView);

        img_dot   = (ImageView) findViewById(R.id.img_dot);

        lout_forgot_pass = (ImageView) findViewById(R.id.ivMore);
        message = new AlertMessages(this);

        // Both extras may be absent; the mode check below then skips all wiring.
        if (getIntent() != null) {
            fromDataService = getIntent().getStringExtra("Data");
            datas = getIntent().getStringExtra("Packagename");
        }

        // Everything that makes the screen respond, including the pattern listener and the
        // recovery menu, is set up only inside this block.
        if (!TextUtils.isEmpty(fromDataService)){
            Log.e(TAG, "fromDataService=======>"+fromDataService);

            // Only "Lock" mode shows the app icon. Other modes use INVISIBLE, which keeps the
            // icon's space in the layout.
            if (fromDataService.equalsIgnoreCase("Lock")){
                img_dot.setVisibility(View.VISIBLE);
            }else{
                img_dot.setVisibility(View.INVISIBLE);
            }

            Log.e(TAG, "fromDataService=======>"+fromDataService);

            if (fromDataService.equalsIgnoreCase("SetPatternActivity")){
                lout_forgot_pass.setVisibility(View.VISIBLE);
            }

            try {
                icon = getPackageManager().getApplicationIcon(datas);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            img_dot.setImageDrawable(icon);

            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            lout_main_passcode = (RelativeLayout)findViewById(R.id.lout_main_passcode);
            // valid_background holds a drawable resource id; the value 0 falls back to the default
            // background.
            if (Utils.getIntFromUserDefaults(PatternLockActivity.this, "valid_background") != 0) {
                lout_main_passcode.setBackgroundResource(Utils.getIntFromUserDefaults(PatternLockActivity.this,"valid_background"));
            }
            else {
                lout_main_passcode.setBackgroundResource(R.drawable.ios6);
            }

            patternView = (PatternView) findViewById(R.id.patternView);

            patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
                @Override
                public void onPatternDetected() {

                    // Patterns of 1 to 3 dots are rejected and cleared before any comparison, so 4
                    // dots is the shortest pattern that gets checked.
                    if(patternView.getPattern().size() <= 3){
                        toast.setText("Please choose atleast 4 dots.");
                        toast.show();
                        patternView.clearPattern();
                    }else{
                        String pattern = patternView.getPatternString();
                        Log.d(TAG, patternView.getPattern().size() + " dots");
                        // The comparison ignores case. The stored pattern is read fresh on every
                        // attempt, so a pattern saved elsewhere takes effect on the next try.
                        if (pattern.equalsIgnoreCase(Utils.getFromUserDefaults(PatternLockActivity.this,
                                "valid_pattern"))) {
                            // Reads "Data" again from the extras; it is non-empty here. The
                            // dashboard is started with request code 1, and onActivityResult
                            // closes this screen when it returns OK.
                            if (getIntent().getExtras().getString("Data").equalsIgnoreCase("SetPatternActivity")) {
                                Intent i = new Intent(PatternLockActivity.this, DashboardActivity.class);
                                startActivityForResult(i, 1);
                            } else {
                                // commit writes synchronously, so the flag is stored before finish
                                // closes the screen.
                                SavePreferences("Lock", "True");
                                finish();
                            }

                        }else{
                            try {

                                // getpreferences falls back to "0", so the device vibrates only
                                // when "Vibrate" equals "Yes", ignoring case.
                                if (getpreferences("Vibrate").equalsIgnoreCase("Yes")) {

                                    Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                                    vibrator.vibrate(200);
                                }
                                toast.setText("Incorrect Pattern.");
                                toast.show();
                                patternView.clearPattern();

                            } catch (Exception e) {
                                toast.setText("Incorrect Pattern.");
                                toast.show();
                                patternView.clearPattern();
                            }

                        }
                    }
                }
            });


            // The icon is made visible only in SetPatternActivity mode, although the listener is
            // attached in every mode. Every popup item opens the same security-question dialog.
            lout_forgot_pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(PatternLockActivity.this, lout_forgot_pass);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            final Dialog dialog = new Dialog(PatternLockActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.forgetpassword_layout);

                            final EditText recoveryEmail =  (EditText)dialog.findViewById(R.id.recoveryEmail);
                            TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                            TextView send = (TextView) dialog.findViewById(R.id.send);
                            TextView tvQuestion = (TextView) dialog.findViewById(R.id.tv_question);


                            // If the stored question is null, the concatenation shows the text
                            // "null".
                            tvQuestion.setText("" + Utils.getFromUserDefaults(PatternLockActivity.this,
                                    "SecurityQuestion"));

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });

                            send.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String answer = recoveryEmail.getText().toString();

                                    // Empty input shows a prompt. A non-empty answer is compared
                                    // exactly, with case, to the stored SecurityAnswer.
                                    if (answer != null && !answer.isEmpty()) {

                                        if (answer.equals(Utils.getFromUserDefaults(PatternLockActivity.this, "SecurityAnswer"))) {

                                            Log.e(TAG, "Answer Matched");
                                            // On a match, the change screen opens with
                                            // fromForgetPassword set, and this dialog is left open
                                            // behind it.
                                            Intent intent = new Intent(PatternLockActivity.this, ChangePatternActivity.class);
                                            intent.putExtra("fromForgetPassword", true);
                                            startActivity(intent);
                                        } else {
                                            Log.e(TAG, "Answer not matched");
                                            message.showCutomMessage("Wrong Answer");
                                        }
                                    } else {
                                        message.showCutomMessage("Please Enter Answer");
                                    }

                                }
                            });

                            dialog.show();
                            // Touching outside no longer dismisses the dialog, so it closes
                            // through Cancel or the Back key.
                            dialog.setCanceledOnTouchOutside(false);

                            return true;
                        }
                    });

                    popup.show();
                }
            });
        }

    }

    /**
     * Releasing Back finishes the screen; by then onKeyDown has already sent the user to the home
     * screen on the press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /**
     * Every key press, not only Back, starts the home screen in a new task before normal key
     * handling continues.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Shares the "pref" file with getpreferences; commit writes synchronously.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key returns "0", which callers treat as "not Yes".
     */
    private String getpreferences(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "0");
    }


    /**
     * Response handler for an async HTTP request. On success it logs the body and shows the
     * email-sent dialog; on failure it prints the error.
     */
    private class ForgetPassword extends AsyncHttpResponseHandler {

        private ForgetPassword() {
            super();
        }


        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            // new String decodes the response bytes with the platform default charset.
            Log.e(TAG, "onSuccess:" + new String(responseBody));
            showEmailDialog();

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            error.printStackTrace();
        }
    }


    /**
     * The listener does nothing even for BUTTON_POSITIVE. The dialog closes through the button's
     * default dismissal.
     */
    public void showEmailDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        break;

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Success !!");
        builder.setMessage("Password Sent Successfully to Your Email Address")
                .setPositiveButton("OK",dialogClickListener).show();
    }

    /**
     * Request code 1 comes from the dashboard launch. On RESULT_OK this screen reports OK to its
     * own caller and closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

}
