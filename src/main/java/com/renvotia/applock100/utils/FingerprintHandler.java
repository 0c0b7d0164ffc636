/*
 * Starts a fingerprint scan and acts as the callback that authenticate reports to. Each of the
 * four outcomes goes through update, which logs it and writes it into the errorText view of the
 * Activity given as context. That context must therefore be an Activity whose layout has
 * errorText. Only a success moves on: from SetPatternActivity it opens DashboardActivity with
 * request code 3, from NewFingerScanLockActivity it finishes that screen, and on any other screen
 * the text is only shown.
 */
package com.renvotia.applock100.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.TextView;

import com.renvotia.applock100.R;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.NewFingerScanLockActivity;
import com.renvotia.applock100.ui.SetPatternActivity;

/**
 * Listens to the fingerprint sensor for the screen that created it, writes each outcome into the
 * screen's errorText, and on a recognised finger goes on as the screen's right pattern does.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private String TAG = "FingerprintHandler";
    private Context context;

    public FingerprintHandler(Context mContext) {
        context = mContext;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Without the USE_FINGERPRINT permission the scan is never started, so no callback fires
        // and errorText keeps whatever it showed.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        update("Fingerprint Authentication error\n" + errString, false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        update("Fingerprint Authentication help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        update("Fingerprint Authentication failed.", false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        update("Fingerprint Authentication succeeded.", true);
    }

    private void update(String e, boolean success) {
        Log.e(TAG, e);
        // The cast throws ClassCastException if context is not an Activity, and textView is null
        // if the layout has no errorText.
        TextView textView = (TextView) ((Activity) context).findViewById(R.id.errorText);
        textView.setText(e);
        if (success) {
            // The dashboard is started for a result from the pattern screen itself, so its result
            // comes back to that screen under request code 3.
            if (context instanceof SetPatternActivity) {
                Intent i = new Intent(context, DashboardActivity.class);
                ((Activity) context).startActivityForResult(i, 3);
            } else if (context instanceof NewFingerScanLockActivity) {
                ((Activity) context).finish();
            }
        }
    }
}
