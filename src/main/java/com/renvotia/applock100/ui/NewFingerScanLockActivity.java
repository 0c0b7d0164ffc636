/*
 * Reads the locked app's package from the launch extras, shows that app's icon and starts
 * fingerprint authentication in onCreate. Authentication runs through a FingerprintHandler bound
 * to this activity. Key presses are handled by launching the home screen in a new task before the
 * default key handling runs.
 */
package com.renvotia.applock100.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.FingerprintHandler;

/**
 * Lock screen for lock type 2, opened by DataService with the locked app as "Packagename": a
 * recognised finger closes it.
 */
public class NewFingerScanLockActivity extends BaseActivity {

    private String TAG = "NewFingerScanLockActivity";
    private ImageView img_dot;
    private String datas;
    Drawable icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_finger_scan_lock);

        img_dot = (ImageView) findViewById(R.id.img_dot);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            datas = extras.getString("Packagename");
        }
        Log.e(TAG, "Packagename=======>" + datas);
        // If the package is not installed, getApplicationIcon throws NameNotFoundException and
        // icon stays null, so the image view is left empty.
        try {
            icon = getPackageManager().getApplicationIcon(datas);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        img_dot.setImageDrawable(icon);

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        FingerprintHandler helper = new FingerprintHandler(this);
        // Authentication is requested only here in onCreate, once per launch of this screen, with
        // null passed as the second argument.
        helper.startAuth(fingerprintManager, null);
    }

    // Any key press sends the user to the home screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        // The event still goes on to the default handling after home is launched, so keys such as
        // back keep their usual effect on this activity.
        return super.onKeyDown(keyCode, event);
    }
}
