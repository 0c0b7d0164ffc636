/*
 * Shows a four-digit PIN pad as a window added directly to the WindowManager, drawn over whatever
 * app is in front. The target package comes from the launching intent's "Packagename" extra, and
 * its icon sits above the dots. Each digit key appends to passcode and calls FeelDot, which
 * redraws four dot images and checks the code once it has four digits. A match writes lock=1
 * through a content provider, then unlockDevice removes the overlay and finishes the activity. A
 * mismatch shakes the pad, may vibrate, and clears the entry. On Android M and later the overlay
 * is only added once the draw-over-apps permission is granted, and a local ACTION_MAIN broadcast
 * also triggers unlockDevice.
 */
package com.renvotia.applock100.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renvotia.applock100.R;
import com.renvotia.applock100.model.GlobalClass;
import com.renvotia.applock100.utils.AlertMessages;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

/**
 * Activity that owns the overlay. view and wmgr stay null until addView runs, and unlockDevice
 * does nothing until both are set.
 */
public class NewLogicSystemWindow extends BaseActivity {

    /**
     * Request code for the ChangePinActivity launch from the security-question dialog.
     * onActivityResult only acts on OVERLAY_PERMISSION_REQ_CODE, so results with this code only
     * reach super.
     */
    private static final int REQ_FORGET_PASSWORD = 1002;
    /**
     * The four dots mirror passcode length, filled from the left: with "12" entered, dots one and
     * two are filled and three and four are open.
     */
    ImageView img_dot1, img_dot2, img_dot3, img_dot4;
    /**
     * img_dot shows the target app's icon. lout_forgot_pass opens the recovery popup, but initView
     * sets it INVISIBLE.
     */
    ImageView lout_forgot_pass, img_dot;
    /**
     * Container that receives the shake animation after a wrong PIN.
     */
    RelativeLayout relShakeout;
    RelativeLayout lout_num1, lout_num2, lout_num3, lout_num4, lout_num5,
            lout_num6, lout_num7, lout_num8, lout_num9, lout_num0, lout_numback,
            lout_clear;
    /**
     * Shows the short messages from the security-question dialog.
     */
    AlertMessages message;
    /**
     * Package name from the "Packagename" extra; it stays null when the intent carries no extras.
     */
    String datas;
    /**
     * Digits entered so far, 0 to 4 characters. Digit keys only append while the length is 3 or
     * less, and every completed attempt resets it to "".
     */
    String passcode = "";
    /**
     * Root of the overlay, whose background resource comes from "valid_background".
     */
    RelativeLayout lout_main_passcode;
    /**
     * Set only by addView; unlockDevice needs both wmgr and view to be non-null before it removes
     * anything.
     */
    WindowManager wmgr;
    View view;
    /**
     * Created and registered in onCreate, unregistered in unlockDevice and onDestroy.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Request code for the overlay-permission settings screen, matched in onActivityResult.
     */
    private int OVERLAY_PERMISSION_REQ_CODE = 500;
    String TAG = "NewLogicSystemWindow";

    /**
     * Left null if the package lookup in initView fails, in which case img_dot shows no image.
     */
    Drawable icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From M onward, drawing over other apps needs a runtime grant, and adding the window
        // without it would fail. So the user is sent to the settings screen and addView is
        // deferred to onActivityResult. Below M there is no runtime check, so the view is added at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {
                @SuppressWarnings("NewApi")
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            } else {
                addView();
            }

        } else {
            addView();
        }

        // The receiver is registered with LocalBroadcastManager, so it only hears in-process
        // broadcasts with action ACTION_MAIN, not system ones.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any such broadcast logs its "some_msg" extra and removes the overlay, just as a
                // correct PIN does.
                String msg_for_me = intent.getStringExtra("some_msg");
                Log.i(TAG, msg_for_me);

                unlockDevice();
            }
        };

        // Registration happens even while the overlay is still waiting for permission. In that
        // state unlockDevice returns without effect because view is null.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);


    }

    /**
     * Called from onCreate or, after the permission grant, from onActivityResult.
     */
    public void addView() {
        // The layout is inflated detached and is never set as the activity's content; it lives
        // only in the separate window added below.
        view = getLayoutInflater().inflate(R.layout.activity_new, null);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        // FLAG_NOT_FOCUSABLE keeps the window from taking input focus. The default LayoutParams
        // size is MATCH_PARENT in both directions, so the pad covers the screen.
        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        param.format = PixelFormat.RGBA_8888;
        param.type = WindowManager.LayoutParams.TYPE_TOAST;
        param.gravity = Gravity.TOP | Gravity.LEFT;
        // Widgets and listeners are wired before the window is attached, so the pad is complete
        // the moment it appears.
        initView(view);
        // The application context's WindowManager is used, so the window is not tied to this
        // activity's own window; it must be removed explicitly.
        wmgr = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmgr.addView(view, param);
    }

    /**
     * Unregisters the receiver, removes the overlay window and finishes the activity, in that
     * order. It is reached from a correct PIN, the local broadcast, a ringing call and onDestroy.
     */
    private void unlockDevice() {
        // Failures are printed rather than thrown, which covers a second call (for example, from
        // onDestroy after a successful unlock) trying to remove a window that is no longer
        // attached.
        try {
            if (view != null && wmgr != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
                wmgr.removeView(view);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("on destroy", "true");

        // The overlay belongs to the application's WindowManager, so without this cleanup it would
        // stay on screen after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        unlockDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "OnPauseCalled");
        // Zero animations suppress the transition when this activity is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press that reaches this activity first sends the user to the home screen in a
        // new task, then falls through to default key handling.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reads a string from the private "pref" file. A missing key reads as "0", so an unset
     * "Vibrate" never equals "Yes".
     */
    private String getpreferences(String paramtername) {

        SharedPreferences preference = getSharedPreferences("pref", MODE_PRIVATE);
        return (preference.getString(paramtername, "0"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Check if the permission is granted or not.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // The permission is checked again because the user can come back from settings without
            // granting it. In that case no overlay is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    addView();
                }
            }
        }
    }


    /**
     * Looks widgets up on the inflated overlay view, not on the activity, because the activity
     * never gets this layout as content.
     */
    @SuppressWarnings("deprecation")
    private void initView(View view) {

        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        // The banner ad view is part of the overlay layout and is handed to loadBannerAds.
        loadBannerAds(mAdView);
        lout_num1 = (RelativeLayout) view.findViewById(R.id.rel_num1);
        lout_num2 = (RelativeLayout) view.findViewById(R.id.rel_num2);
        lout_num3 = (RelativeLayout) view.findViewById(R.id.rel_num3);
        lout_num4 = (RelativeLayout) view.findViewById(R.id.rel_num4);
        lout_num5 = (RelativeLayout) view.findViewById(R.id.rel_num5);
        lout_num6 = (RelativeLayout) view.findViewById(R.id.rel_num6);
        lout_num7 = (RelativeLayout) view.findViewById(R.id.rel_num7);
        lout_num8 = (RelativeLayout) view.findViewById(R.id.rel_num8);
        lout_num9 = (RelativeLayout) view.findViewById(R.id.rel_num9);
        lout_num0 = (RelativeLayout) view.findViewById(R.id.rel_num0);
        lout_numback = (RelativeLayout) view.findViewById(R.id.rel_numback);
        lout_clear = (RelativeLayout) view.findViewById(R.id.rel_clear);
        lout_forgot_pass = (ImageView) view.findViewById(R.id.ivMore);
        relShakeout = (RelativeLayout) view.findViewById(R.id.shakelayout);
        lout_main_passcode = (RelativeLayout) view.findViewById(R.id.lout_main_passcode);
        message = new AlertMessages(NewLogicSystemWindow.this);
        img_dot = (ImageView) view.findViewById(R.id.img_dot);
        img_dot1 = (ImageView) view.findViewById(R.id.img_dot1);
        img_dot2 = (ImageView) view.findViewById(R.id.img_dot2);
        img_dot3 = (ImageView) view.findViewById(R.id.img_dot3);
        img_dot4 = (ImageView) view.findViewById(R.id.img_dot4);
        img_dot.setVisibility(View.VISIBLE);
        lout_forgot_pass.setVisibility(View.INVISIBLE);


        // The stored int is used directly as a drawable resource id. 0 means unset and falls back
        // to ios6.
        if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this, "valid_background") != 0) {
            lout_main_passcode.setBackgroundResource(Utils.getIntFromUserDefaults(NewLogicSystemWindow.this, "valid_background"));

        } else {
            lout_main_passcode.setBackgroundResource(R.drawable.ios6);
        }

        Log.e("app theme set", "" + GlobalClass.PARAM_VALID_THEME);
        // Must run after the digit layouts above are assigned, since it sets their backgrounds.
        setButtonBackgrund();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            datas = extras.getString("Packagename");
        }
        // A NameNotFoundException is only printed, leaving icon null.
        try {
            icon = getPackageManager().getApplicationIcon(datas);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        img_dot.setImageDrawable(icon);
        // Runs last so every listener it installs finds its fields already assigned.
        ButtonClick();

    }

    /**
     * "valid_teme" values 0 to 3 pick the pressed-state drawable for the ten digit keys. Any other
     * value leaves the layout's own backgrounds, and the back and clear keys are never changed
     * here.
     */
    public void setButtonBackgrund() {

        if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                "valid_teme") == 0) {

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

        } else if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                "valid_teme") == 1) {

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

        } else if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                "valid_teme") == 2) {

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
        } else if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this, "valid_teme") == 3) {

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
     * Every digit listener follows the same steps. It plays a click when "param_valid_sound" is 0,
     * appends its digit only while passcode has 3 or fewer characters, then calls FeelDot. For
     * example, with "123" entered, pressing 4 gives "1234", and FeelDot then checks it. A fifth
     * press is ignored unless the check cleared the entry.
     */
    private void ButtonClick() {

        lout_num1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the 1 key advances the shared counter.
                counterdisplay();
                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    // A fresh player is made per click and released by releasePlayer when it
                    // finishes, so rapid presses can overlap.
                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                // The limit of 3 before appending is what caps passcode at four digits.
                if (passcode.length() <= 3) {
                    passcode = passcode + "1";
                    FeelDot(passcode);
                }
            }
        });

        lout_num2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "2";
                    FeelDot(passcode);
                }
            }
        });

        lout_num3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "3";
                    FeelDot(passcode);
                }
            }
        });

        lout_num4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "4";
                    FeelDot(passcode);
                }
            }
        });

        lout_num5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }

                if (passcode.length() <= 3) {
                    passcode = passcode + "5";
                    FeelDot(passcode);
                }
            }
        });

        lout_num6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "6";
                    FeelDot(passcode);
                }
            }
        });

        lout_num7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "7";
                    FeelDot(passcode);
                }
            }
        });

        lout_num8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "8";
                    FeelDot(passcode);
                }
            }
        });

        lout_num9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "9";
                    FeelDot(passcode);
                }
            }
        });

        lout_num0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                if (passcode.length() <= 3) {
                    passcode = passcode + "0";
                    FeelDot(passcode);
                }
            }
        });

        // Back deletes only the last digit and leaves the other digits in place.
        lout_numback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                backButtonClick(passcode);
            }
        });

        // Clear empties the whole entry and resets all four dots to open.
        lout_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.getIntFromUserDefaults(NewLogicSystemWindow.this,
                        "param_valid_sound") == 0) {

                    MediaPlayer mp = MediaPlayer.create(
                            NewLogicSystemWindow.this, R.raw.click);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                }
                clearButtonClick();
            }
        });

        // The popup's listener ignores which item was chosen, so any item opens the
        // security-question dialog.
        lout_forgot_pass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(NewLogicSystemWindow.this, lout_forgot_pass);

                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        final Dialog dialog = new Dialog(NewLogicSystemWindow.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.forgetpassword_layout);
                        final EditText recoveryEmail = (EditText) dialog.findViewById(R.id.recoveryEmail);
                        final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                        final TextView send = (TextView) dialog.findViewById(R.id.send);
                        TextView tvQuestion = (TextView) dialog.findViewById(R.id.tv_question);
                        // Concatenating with "" turns a missing question into the text "null"
                        // instead of passing null to setText.
                        tvQuestion.setText(Utils.getFromUserDefaults(NewLogicSystemWindow.this, "SecurityQuestion") + "");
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
                                // An empty answer is rejected with a prompt. Otherwise it must
                                // match "SecurityAnswer" exactly, case included, unlike the PIN
                                // check.
                                if (answer != null && !answer.isEmpty()) {
                                    if (answer.equals(Utils.getFromUserDefaults(NewLogicSystemWindow.this, "SecurityAnswer"))) {
                                        Log.e(TAG, "Answer Matched");
                                        // The extra "fromForgetPassword" tells ChangePinActivity
                                        // how it was opened. The dialog stays open behind it.
                                        Intent intent = new Intent(NewLogicSystemWindow.this, ChangePinActivity.class);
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
                        // Set after show, so only the cancel button or the back key dismisses the
                        // dialog.
                        dialog.setCanceledOnTouchOutside(false);
                        return true;
                    }
                });

                popup.show();//showing popup menu
            }
        });
    }

    /**
     * For lengths 1 to 4, drops the last character and redraws the dots. For example, "123"
     * becomes "12", leaving two filled dots. An empty entry is left unchanged.
     */
    private void backButtonClick(String pin) {

        Log.e("clear", "" + pin.length());
        if (pin.length() == 0) {

        } else if (pin.length() == 1) {

            passcode = pin.substring(0, pin.length() - 1);

            //image change
            FeelDot(passcode);

        } else if (pin.length() == 2) {

            passcode = pin.substring(0, pin.length() - 1);

            //image change
            FeelDot(passcode);

        } else if (pin.length() == 3) {

            passcode = pin.substring(0, pin.length() - 1);

            //image change
            FeelDot(passcode);

        } else if (pin.length() == 4) {

            passcode = pin.substring(0, pin.length() - 1);

            //image change
            FeelDot(passcode);

        } else {

        }
    }

    /**
     * Resets to an empty entry, and FeelDot then shows four open dots.
     */
    private void clearButtonClick() {

        passcode = "";
        //image change
        FeelDot(passcode);
    }

    /**
     * Maps the entry length n to n filled feel_dot images from the left, with open_dot for the
     * rest. At length 4 it also runs the PIN check. Each drawable is cast to BitmapDrawable. If a
     * non-empty redraw throws, the catch resets passcode to "" and redraws the empty state.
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
            } catch (Exception e) {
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
            } catch (Exception e) {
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

            } catch (Exception e) {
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
            } catch (Exception e) {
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

            } catch (Exception e) {
                passcode = "";
                FeelDot(passcode);
            }

            // The check runs only once four digits are entered. If "valid_password" is unset, the
            // comparison with null is false, so every attempt fails.
            if (passcode.equalsIgnoreCase(Utils.getFromUserDefaults(
                    NewLogicSystemWindow.this, "valid_password"))) {

                // The lock value is written before unlocking, because unlockDevice finishes the
                // activity.
                SavePreferences(1);

                try {
                    unlockDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A wrong PIN shakes the pad, vibrates for 200 ms when "Vibrate" is "Yes" in any
                // case, then clears the entry. The catch also clears it, because a stuck
                // four-digit entry would block all further digit presses.
                try {
                    Animation shake = AnimationUtils.loadAnimation(
                            NewLogicSystemWindow.this, R.anim.shake);
                    relShakeout.startAnimation(shake);
                    if (getpreferences(
                            "Vibrate")
                            .equalsIgnoreCase("Yes")) {

                        final Vibrator vibe = (Vibrator) getApplicationContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(200);
                    }

                    passcode = "";
                    FeelDot(passcode);
                } catch (Exception e) {
                    passcode = "";
                    FeelDot(passcode);
                }

            }

        }

    }

    /**
     * HTTP response handler. On success it logs the body, decoded with the platform default
     * charset, and shows the email-sent dialog. On failure it only prints the error.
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
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {

            Log.e(TAG, "onSuccess:" + new String(responseBody));

            showEmailDialog();

        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            error.printStackTrace();

        }
    }

    /**
     * Shows a fixed success message. The OK listener does nothing itself; the dialog closes
     * through the button's default dismissal.
     */
    public void showEmailDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(
                NewLogicSystemWindow.this);
        builder.setTitle("Success !!");
        builder.setMessage("Password Sent Successfully to Your Email Address")
                .setPositiveButton("OK", dialogClickListener).show();

    }

    /**
     * Increments the static GlobalClass.globalvar, which is shared by all instances, and logs on
     * every tenth value. For example, a step from 9 to 10 gives 10 % 10 == 0 and logs.
     */
    public void counterdisplay() {

        GlobalClass.globalvar++;
        Log.e("counter value", "" + GlobalClass.globalvar);
        if (GlobalClass.globalvar % 10 == 0) {

            Log.d(TAG, "INTERESTAIL ADS LOAD");

        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Writes value into the "lock" column of the provider at this content URI. No selection is
     * passed, so which rows change is decided by the provider. The row count is logged, and any
     * failure is printed instead of blocking the unlock that follows.
     */
    private void SavePreferences(int value) {

        try {
            String URL = "content://com.renvotia.applock100.ThemeAppInfo/TblThemeAppInfoLock";

            Uri uri = Uri.parse(URL);

            ContentValues values = new ContentValues();
            values.put("lock", value);

            int rowsUpdated = getContentResolver().update(uri, values, null, null);
            Log.e(TAG, "Rows Affected==>" + rowsUpdated);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On an incoming ringing call, removes the overlay the same way a correct PIN does. Every
     * other call state is ignored.
     */
    private class StateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    unlockDevice();
            }
        }
    }
}
