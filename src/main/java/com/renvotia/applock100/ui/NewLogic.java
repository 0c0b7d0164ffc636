/*
 * Runs a four-digit PIN screen that is shown over another app, or that opens the dashboard when
 * reached from the pattern setup flow. onCreate reads the "Data" and "Packagename" extras, applies
 * the stored background and keypad themes, and wires every key through ButtonClick. The digit,
 * back and clear handlers each bump the shared GlobalClass counter, may play a click, and edit the
 * passcode field. FeelDot then redraws the four dots and, at four digits, checks the stored PIN. A
 * correct PIN either records "Lock"="True" in the "pref" preferences and finishes, or starts
 * DashboardActivity, whose OK result finishes this screen too; a wrong one shakes the screen, may
 * vibrate and resets the field.
 */
package com.renvotia.applock100.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renvotia.applock100.R;
import com.renvotia.applock100.model.GlobalClass;
import com.renvotia.applock100.utils.AlertMessages;
import com.renvotia.applock100.utils.UserEmailFetcher;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

public class NewLogic extends BaseActivity {

    /**
     * datas holds the package name from the "Packagename" extra, whose icon is shown. passcode
     * holds the digits typed so far, from empty up to four characters, and every handler replaces
     * it with a new string rather than editing it.
     */
    String datas, passcode = "";
    /**
     * Keypad cells: the ten digit keys, back, clear, and the root layout whose background is
     * themed in onCreate.
     */
    RelativeLayout lout_num1, lout_num2, lout_num3, lout_num4, lout_num5, lout_num6, lout_num7;
    RelativeLayout lout_num8, lout_num9, lout_num0, lout_clear, lout_numback, lout_main_passcode;
    /**
     * lout_forgot_pass is the more icon, an ImageView, that anchors the recovery popup. img_dot
     * shows the locked app's icon, while img_dot1 to img_dot4 are the PIN progress dots, filled
     * left to right.
     */
    ImageView img_dot, img_dot1, img_dot2, img_dot3, img_dot4, lout_forgot_pass;
    Drawable icon;
    private InterstitialAd interstitialAds;

    private String TAG = "NewLogic";
    private static final int REQ_ENTER_PATTERN = 112;
    AlertMessages message;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);
        Log.d(TAG, "NewLogic Opened");

        lout_num1 = (RelativeLayout) findViewById(R.id.rel_num1);
        lout_num2 = (RelativeLayout) findViewById(R.id.rel_num2);
        lout_num3 = (RelativeLayout) findViewById(R.id.rel_num3);
        lout_num4 = (RelativeLayout) findViewById(R.id.rel_num4);
        lout_num5 = (RelativeLayout) findViewById(R.id.rel_num5);
        lout_num6 = (RelativeLayout) findViewById(R.id.rel_num6);
        lout_num7 = (RelativeLayout) findViewById(R.id.rel_num7);
        lout_num8 = (RelativeLayout) findViewById(R.id.rel_num8);
        lout_num9 = (RelativeLayout) findViewById(R.id.rel_num9);
        lout_num0 = (RelativeLayout) findViewById(R.id.rel_num0);
        lout_numback = (RelativeLayout) findViewById(R.id.rel_numback);
        lout_clear = (RelativeLayout) findViewById(R.id.rel_clear);
        lout_forgot_pass = (ImageView) findViewById(R.id.ivMore);
        lout_main_passcode = (RelativeLayout) findViewById(R.id.lout_main_passcode);

        message = new AlertMessages(NewLogic.this);

        img_dot = (ImageView) findViewById(R.id.img_dot);
        img_dot1 = (ImageView) findViewById(R.id.img_dot1);
        img_dot2 = (ImageView) findViewById(R.id.img_dot2);
        img_dot3 = (ImageView) findViewById(R.id.img_dot3);
        img_dot4 = (ImageView) findViewById(R.id.img_dot4);
        // The "Data" extra says why the screen was opened, and FeelDot reads it again to choose
        // what a correct PIN does. "Lock" shows the app icon; any other value hides it but keeps
        // its space in the layout, because INVISIBLE is used rather than GONE.
        String fromDataService = getIntent().getExtras().getString("Data");
        Log.e(TAG, "fromDataService=======>" + fromDataService);

        if (fromDataService.equalsIgnoreCase("Lock")) {
            img_dot.setVisibility(View.VISIBLE);
        } else {
            img_dot.setVisibility(View.INVISIBLE);
        }

        // A stored nonzero value is taken as a drawable resource id for the whole screen; zero
        // falls back to the bundled ios6 image.
        if (Utils.getIntFromUserDefaults(this, "valid_background") != 0) {
            lout_main_passcode.setBackgroundResource(Utils.getIntFromUserDefaults(this, "valid_background"));
        } else {
            lout_main_passcode.setBackgroundResource(R.drawable.ios6);
        }
        Log.e("app theme set", "" + GlobalClass.PARAM_VALID_THEME);

        setButtonBackgrund();

        // The package name comes from the same extras bundle read above.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            datas = extras.getString("Packagename");
        }
        // If no installed package has that name, the icon field keeps its earlier value, null on
        // first creation, and the lookup failure is only printed.
        try {
            icon = getPackageManager().getApplicationIcon(datas);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        img_dot.setImageDrawable(icon);

        // Listeners are attached only after the views and theme are set up, so the first press
        // already sees themed keys.
        ButtonClick();

    }


    /**
     * Maps the stored "valid_teme" value 0, 1, 2 or 3 to the plain, star, heart or square
     * pressed-state drawable for all ten digit keys. Any other value leaves the backgrounds from
     * the layout, and the back and clear keys are not restyled here.
     */
    public void setButtonBackgrund() {
        if (Utils.getIntFromUserDefaults(this, "valid_teme") == 0) {
            lout_num1.setBackgroundResource(R.drawable.number_press);
            lout_num2.setBackgroundResource(R.drawable.number_press);
            lout_num3.setBackgroundResource(R.drawable.number_press);
            lout_num4.setBackgroundResource(R.drawable.number_press);
            lout_num5.setBackgroundResource(R.drawable.number_press);
            lout_num6.setBackgroundResource(R.drawable.number_press);
            lout_num7.setBackgroundResource(R.drawable.number_press);
            lout_num8.setBackgroundResource(R.drawable.number_press);
            lout_num9.setBackgroundResource(R.drawable.number_press);
            lout_num0.setBackgroundResource(R.drawable.number_press);
        } else if (Utils.getIntFromUserDefaults(this, "valid_teme") == 1) {

            lout_num1.setBackgroundResource(R.drawable.starnumber_press);
            lout_num2.setBackgroundResource(R.drawable.starnumber_press);
            lout_num3.setBackgroundResource(R.drawable.starnumber_press);
            lout_num4.setBackgroundResource(R.drawable.starnumber_press);
            lout_num5.setBackgroundResource(R.drawable.starnumber_press);
            lout_num6.setBackgroundResource(R.drawable.starnumber_press);
            lout_num7.setBackgroundResource(R.drawable.starnumber_press);
            lout_num8.setBackgroundResource(R.drawable.starnumber_press);
            lout_num9.setBackgroundResource(R.drawable.starnumber_press);
            lout_num0.setBackgroundResource(R.drawable.starnumber_press);
        } else if (Utils.getIntFromUserDefaults(this, "valid_teme") == 2) {

            lout_num1.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num2.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num3.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num4.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num5.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num6.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num7.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num8.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num9.setBackgroundResource(R.drawable.heartnumber_press);
            lout_num0.setBackgroundResource(R.drawable.heartnumber_press);

        } else if (Utils.getIntFromUserDefaults(this, "valid_teme") == 3) {

            lout_num1.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num2.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num3.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num4.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num5.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num6.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num7.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num8.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num9.setBackgroundResource(R.drawable.squarenumber_press);
            lout_num0.setBackgroundResource(R.drawable.squarenumber_press);

        }

    }

    // Each click's player is released once its sound has played
    private MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    /**
     * Attaches the handlers. The ten digit keys share one shape: count the press, play a click
     * when "param_valid_sound" is 0, then append the digit unless four are already held. For
     * example, passcode "12" plus a press on 3 gives "123", and FeelDot fills three dots. Once
     * four digits are in, FeelDot either leaves the screen or clears the field, so the length
     * guard only matters for presses that arrive in between.
     */
    private void ButtonClick() {
        lout_num1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Every press counts toward the shared counter, even a press that the length guard
                // below ignores.
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    // A new player is made for each press so that quick presses can overlap;
                    // releasePlayer frees each one when its sound ends.
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                // With four or more digits already held, the press is ignored apart from the count
                // and sound above.
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "1";
                    FeelDot(passcode);

                }

            }

        });
        lout_num2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "2";
                    FeelDot(passcode);

                }

            }

        });
        lout_num3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "3";
                    FeelDot(passcode);

                }

            }

        });
        lout_num4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "4";
                    FeelDot(passcode);

                }

            }

        });
        lout_num5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "5";
                    FeelDot(passcode);

                }

            }

        });
        lout_num6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "6";
                    FeelDot(passcode);

                }

            }

        });
        lout_num7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "7";
                    FeelDot(passcode);

                }

            }

        });
        lout_num8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "8";
                    FeelDot(passcode);

                }

            }

        });
        lout_num9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "9";
                    FeelDot(passcode);

                }

            }

        });
        lout_num0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                if (passcode.length() > 3) {

                } else {
                    passcode = passcode + "0";
                    FeelDot(passcode);

                }

            }

        });
        lout_numback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                // Back passes the current passcode so that backButtonClick can drop its last
                // digit.
                backButtonClick(passcode);

            }

        });
        lout_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogic.this, "param_valid_sound") == 0) {
                    MediaPlayer mp = MediaPlayer.create(NewLogic.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();
                }
                // Clear empties the whole passcode at once instead of removing one digit.
                clearButtonClick();

            }

        });

        // The more icon opens a popup. The item listener below ignores which item was chosen and
        // always opens the security-question dialog.
        lout_forgot_pass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(NewLogic.this, lout_forgot_pass);
                // Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // The dialog is built fresh on each menu click, so text typed in an
                        // earlier attempt never carries over.
                        final Dialog dialog = new Dialog(NewLogic.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.forgetpassword_layout);
                        // The field named recoveryEmail takes the answer to the stored security
                        // question, which is shown in tv_question.
                        final EditText recoveryEmail = (EditText) dialog.findViewById(R.id.recoveryEmail);
                        final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                        final TextView send = (TextView) dialog.findViewById(R.id.send);
                        TextView tvQuestion = (TextView) dialog.findViewById(R.id.tv_question);
                        tvQuestion.setText("" + Utils.getFromUserDefaults(NewLogic.this, "SecurityQuestion"));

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

                                // An empty answer is rejected with a message before any comparison
                                // is made.
                                if (answer != null && !answer.isEmpty()) {

                                    // The match is exact and case sensitive, unlike the PIN check
                                    // in FeelDot, which ignores case. On success,
                                    // ChangePinActivity is started with fromForgetPassword set,
                                    // under request code REQ_FORGET_PASSWORD (1001).
                                    if (answer.equals(Utils.getFromUserDefaults(NewLogic.this, "SecurityAnswer"))) {
                                        Log.e(TAG, "Answer Matched");
                                        Intent intent = new Intent(NewLogic.this, ChangePinActivity.class);
                                        intent.putExtra("fromForgetPassword", true);
                                        startActivityForResult(intent, REQ_FORGET_PASSWORD);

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
                        // Touches outside the dialog no longer close it.
                        dialog.setCanceledOnTouchOutside(false);
                        // Returning true marks the menu click as handled.
                        return true;

                    }
                });

                popup.show(); //showing popup menu
            }
        });


    }

    /**
     * Drops the last digit of pin1, stores the result in passcode, and redraws the dots. Each of
     * the lengths 1 to 4 does the same substring, so "4719" becomes "471" and three dots stay
     * filled. An empty pin1 changes nothing, and a length above four is also left as it is.
     */
    private void backButtonClick(String pin1) {
        Log.e("clear", "" + pin1.length());
        if (pin1.length() == 0) {

        } else if (pin1.length() == 1) {

            passcode = pin1.substring(0, pin1.length() - 1);
            FeelDot(passcode);

        } else if (pin1.length() == 2) {

            passcode = pin1.substring(0, pin1.length() - 1);
            FeelDot(passcode);

        } else if (pin1.length() == 3) {

            passcode = pin1.substring(0, pin1.length() - 1);
            FeelDot(passcode);

        } else if (pin1.length() == 4) {

            passcode = pin1.substring(0, pin1.length() - 1);
            FeelDot(passcode);

        }

    }

    /**
     * Resets the passcode to empty and redraws all four dots as open.
     */
    private void clearButtonClick() {
        passcode = "";
        FeelDot(passcode);
    }

    /**
     * Redraws the four dots from the length of pass: that many are filled with feel_dot and the
     * rest show open_dot, so a length of 2 fills the first two. Each branch casts the drawable to
     * BitmapDrawable; if that or any other step throws, it resets passcode and redraws as empty.
     * At length 4 it also checks the PIN and acts on the result.
     */
    private void FeelDot(String pass) {
        Log.i("String Lenght", "" + pass.length());
        if (pass.length() == 0) {
            try {
                Drawable d = getResources().getDrawable(R.drawable.open_dot);
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                img_dot1.setImageBitmap(bitmap);
                img_dot2.setImageBitmap(bitmap);
                img_dot3.setImageBitmap(bitmap);
                img_dot4.setImageBitmap(bitmap);
            } catch (Exception ex) {
                passcode = "";
                FeelDot(passcode);
            }
        }
        if (pass.length() == 1) {
            try {

                Drawable d = getResources().getDrawable(R.drawable.feel_dot);
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                Drawable d1 = getResources().getDrawable(R.drawable.open_dot);
                Bitmap bitmap1 = ((BitmapDrawable) d1).getBitmap();

                img_dot1.setImageBitmap(bitmap);
                img_dot2.setImageBitmap(bitmap1);
                img_dot3.setImageBitmap(bitmap1);
                img_dot4.setImageBitmap(bitmap1);
            } catch (Exception ex) {
                passcode = "";
                FeelDot(passcode);
            }
        }
        if (pass.length() == 2) {
            try {

                Drawable d = getResources().getDrawable(R.drawable.feel_dot);
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                Drawable d1 = getResources().getDrawable(R.drawable.open_dot);
                Bitmap bitmap1 = ((BitmapDrawable) d1).getBitmap();

                img_dot1.setImageBitmap(bitmap);
                img_dot2.setImageBitmap(bitmap);
                img_dot3.setImageBitmap(bitmap1);
                img_dot4.setImageBitmap(bitmap1);
            } catch (Exception ex) {
                passcode = "";
                FeelDot(passcode);
            }
        }
        if (pass.length() == 3) {
            try {

                Drawable d = getResources().getDrawable(R.drawable.feel_dot);
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                Drawable d1 = getResources().getDrawable(R.drawable.open_dot);
                Bitmap bitmap1 = ((BitmapDrawable) d1).getBitmap();

                img_dot1.setImageBitmap(bitmap);
                img_dot2.setImageBitmap(bitmap);
                img_dot3.setImageBitmap(bitmap);
                img_dot4.setImageBitmap(bitmap1);
            } catch (Exception ex) {
                passcode = "";
                FeelDot(passcode);
            }
        }
        if (pass.length() == 4) {
            try {

                Drawable d = getResources().getDrawable(R.drawable.feel_dot);
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                img_dot1.setImageBitmap(bitmap);
                img_dot2.setImageBitmap(bitmap);
                img_dot3.setImageBitmap(bitmap);
                img_dot4.setImageBitmap(bitmap);
            } catch (Exception ex) {
                passcode = "";
                FeelDot(passcode);
            }
            // Digits have no case, so for a digit-only PIN this comparison gives the same result
            // as an exact one.
            if (passcode.equalsIgnoreCase(Utils.getFromUserDefaults(this, "valid_password"))) {

                // When reached from pattern setup, a correct PIN opens DashboardActivity with
                // request code 1, and onActivityResult finishes this screen if that activity
                // returns RESULT_OK. Any other caller gets the lock flag saved and the screen
                // closed.
                if (getIntent().getExtras().getString("Data").equalsIgnoreCase("SetPatternActivity")) {
                    Intent i1 = new Intent(NewLogic.this, DashboardActivity.class);
                    startActivityForResult(i1, 1);
                } else {
                    // commit writes the flag to storage before it returns, so the value is saved
                    // before the activity finishes.
                    SavePreferences("Lock", "True");
                    finish();
                }

            } else {
                try {

                    // A wrong PIN shakes the shakelayout view and vibrates only when the "Vibrate"
                    // preference is "Yes". It then clears the passcode, so the next four digits
                    // start a new attempt.
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    findViewById(R.id.shakelayout).startAnimation(shake);
                    if (getpreferences("Vibrate").equalsIgnoreCase("Yes")) {
                        Vibrator v = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                        // Vibrate for 200 milliseconds
                        v.vibrate(200L);
                    }
                    // Recursing with an empty string takes only the first branch, which sets all
                    // four dots to open.
                    passcode = "";
                    FeelDot(passcode);
                } catch (Exception ex) {
                    passcode = "";
                    FeelDot(passcode);
                }

            }

        }

    }

    // Any key press sends the user to the home screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starting the home intent with FLAG_ACTIVITY_NEW_TASK brings the launcher to the front,
        // and the event still goes on to the default handling. For the back key this runs on key
        // down, before onKeyUp finishes the screen.
        Intent startMain = new Intent(Intent.ACTION_MAIN);

        startMain.addCategory(Intent.CATEGORY_HOME);

        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(startMain);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes one string to the private "pref" file, the same file that getpreferences reads.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Returns "0" for a missing key, so a check such as the "Vibrate" one stays false until the
     * value has been set.
     */
    private String getpreferences(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref",
                MODE_PRIVATE);
        return sharedPreferences.getString(key, "0");
    }

    /**
     * Increments the static GlobalClass.globalvar, which is shared by every instance of this
     * screen in the process, and calls initAds whenever the new value is a multiple of ten.
     * Starting from 9, the next press makes it 10 and triggers the call; presses 11 to 19 do not.
     */
    public void counterdisplay() {

        GlobalClass.globalvar = GlobalClass.globalvar + 1;
        Log.e("counter value", "" + GlobalClass.globalvar);
        if (GlobalClass.globalvar % 10 == 0) {

            initAds();
        }
    }

    private static final int REQ_FORGET_PASSWORD = 1001;

    /**
     * Only request code 1, the DashboardActivity launch from FeelDot, is acted on: a RESULT_OK
     * there is passed on to this screen's caller, and the screen finishes. Other request codes and
     * results leave the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }

    }

    /**
     * Response handler for an HTTP call. On success it logs the body, decoded with the platform
     * default charset, and shows the email confirmation dialog; on failure it only prints the
     * error.
     */
    private class ForgetPassword extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.e(TAG, "onSuccess:" + new String(responseBody));
            showEmailDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Shows a confirmation that the password was sent by email. OK is a positive button, so the
     * listener's BUTTON_NEUTRAL case does not match it, and the click only dismisses the dialog.
     */
    public void showEmailDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:

                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(NewLogic.this);
        builder.setTitle("Success !!");
        builder.setMessage("Password Sent Successfully to Your Email Address").setPositiveButton("OK", dialogClickListener)
                .show();
    }

    /**
     * Returns the device account email from UserEmailFetcher, or an empty string. From Android M
     * on, GET_ACCOUNTS is a runtime permission: if it is not yet granted, a request with code 1 is
     * started and this call returns "" at once, because the answer arrives later in
     * onRequestPermissionsResult. Below M, install-time permissions apply, so the email is read
     * directly.
     */
    public String getEmailAddress() {
        String emailaddress = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(NewLogic.this, Manifest.permission.GET_ACCOUNTS);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                emailaddress = UserEmailFetcher.getEmail(NewLogic.this);

            } else {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 1);


            }
        } else {
            emailaddress = UserEmailFetcher.getEmail(NewLogic.this);

        }
        return emailaddress;
    }


    /**
     * For request code 1, a grant calls getEmailAddress again, which now passes the permission
     * check. A denial, or the empty result array the platform gives when a request is interrupted,
     * shows a toast instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getEmailAddress();

                } else {
                    Toast.makeText(NewLogic.this, " denied the GET_ACCOUNTS permission", Toast.LENGTH_LONG).show();

                }
                return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * finish runs before the default back handling, which also finishes the activity.
     */
    @Override
    public void onBackPressed() {

        finish();
        super.onBackPressed();


    }

    /**
     * Releasing the back key closes the screen and consumes the event, while other keys get the
     * default handling. By this point onKeyDown has already sent the user to the home screen.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent objEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;

        } else {

            return super.onKeyUp(keyCode, objEvent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
