/*
 * Decides on launch whether the user already has a lock, and sends them to the matching unlock
 * screen; otherwise it lets them draw and confirm a new pattern. A confirmed pattern is saved to
 * user defaults and the content provider, and the user moves on to SecurityQuestionActivity.
 * onCreate also starts DataService and fetches the theme list, which GetDataResponseHanlder splits
 * into installed and featured themes. Offline, only the built-in default theme is saved. On API
 * 23+ with enrolled fingerprints and a secure keyguard, generateKey must run before cipherInit,
 * because cipherInit loads the key generateKey stores under KEY_NAME. The resulting cipher is
 * handed to FingerprintHandler.
 */
package com.renvotia.applock100.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renvotia.applock100.DataBaseManager.MyProvider;
import com.renvotia.applock100.DataService;
import com.renvotia.applock100.MyApplication;
import com.renvotia.applock100.R;
import com.renvotia.applock100.model.Theme;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.utils.FingerprintHandler;
import com.renvotia.applock100.utils.Urls;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class SetPatternActivity extends BaseActivity {
    private PatternView patternView;
    private TextView message;
    /**
     * Holds the first drawn pattern until the second draw confirms it. An empty value means the
     * next draw is treated as the first one, and a mismatch resets it to empty.
     */
    private String tempPattern = "";
    private String patternString;
    private Tracker mTracker;
    private String TAG = "SetPatternActivity";

    /**
     * Filled only by the theme response handler with themes whose package is not installed on the
     * device.
     */
    ArrayList<Themes> featuredThemeList = new ArrayList<>();
    /**
     * Always starts with the built-in "defaultTheme" entry, followed by any fetched themes whose
     * package is installed.
     */
    ArrayList<Themes> downLoadedThemeList = new ArrayList<>();
    /**
     * Created in Checklocktype and reused by the pattern listener, so the listener's messages
     * replace one another instead of stacking up.
     */
    Toast toast;
    public LinearLayout headerlayout;
    public LinearLayout setpinlayout;
    private TextView textView;
    /**
     * Assigned by generateKey and read again by cipherInit, so cipherInit depends on generateKey
     * having run first.
     */
    private KeyStore keyStore;
    // Alias of the key in the Android Keystore container
    private static final String KEY_NAME = "androidHive";
    /**
     * Initialised for encryption in cipherInit and wrapped in the CryptoObject passed to
     * FingerprintHandler.
     */
    private Cipher cipher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Log.e("start service", "---------------------------------" + true);
        startService(new Intent(SetPatternActivity.this, DataService.class));
        // Online, the theme lists are saved later, when the asynchronous response arrives.
        // Offline, a list holding only the default theme is saved at once, so "DownLoadedTheme" is
        // written on both paths.
        if (Utils.isInternetConnected(this)) {
            getData();
        } else {
            Themes t = new Themes();
            t.name = "defaultTheme";
            t.packagename = "";
            t.themeImage = "";
            t.isNative = true;
            downLoadedThemeList.add(t);


            Gson gson = new Gson();
            String result = gson.toJson(downLoadedThemeList);
            Utils.saveDownLoadedTheme(SetPatternActivity.this, "DownLoadedTheme", result);
        }
        headerlayout = (LinearLayout) findViewById(R.id.headerLayout);

        setpinlayout = (LinearLayout) findViewById(R.id.layoutsetpin);
        // Fingerprint APIs exist only from API 23; older devices go straight to the pin layout and
        // the lock-type routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            textView = (TextView) findViewById(R.id.errorText);
            if (!fingerprintManager.isHardwareDetected()) {
                textView.setText("Your Device does not have a Fingerprint Sensor");
                setpinlayout.setVisibility(View.VISIBLE);
                headerlayout.setVisibility(View.GONE);
                Checklocktype();
            } else {

                // On this path only the error text is set; the layouts keep their inflated
                // visibility and Checklocktype is not called.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    textView.setText("Fingerprint authentication permission not enabled");

                } else {
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        textView.setText("Register at least one fingerprint in Settings");
                        headerlayout.setVisibility(View.GONE);
                        setpinlayout.setVisibility(View.VISIBLE);
                        Checklocktype();
                    } else {

                        // Lock types 1 and 2 hide the header and let Checklocktype route or reveal
                        // the right layout. Type 0 routes only when a pattern is already stored;
                        // otherwise, like any other stored value, the header layout is shown.
                        if (Utils.getIntFromUserDefaults(SetPatternActivity.this, "valid_locktype") == 1) {

                            headerlayout.setVisibility(View.GONE);
                            Checklocktype();
                        } else if (Utils.getIntFromUserDefaults(SetPatternActivity.this, "valid_locktype") == 2) {

                            headerlayout.setVisibility(View.GONE);
                            Checklocktype();
                        } else if (Utils.getIntFromUserDefaults(SetPatternActivity.this, "valid_locktype") == 0) {

                            if ((Utils.getFromUserDefaults(SetPatternActivity.this, "valid_pattern")).equals("")) {
                                setpinlayout.setVisibility(View.GONE);
                                headerlayout.setVisibility(View.VISIBLE);
                            } else {
                                setpinlayout.setVisibility(View.VISIBLE);
                                headerlayout.setVisibility(View.GONE);
                                Checklocktype();
                            }
                        } else {

                            setpinlayout.setVisibility(View.GONE);

                            headerlayout.setVisibility(View.VISIBLE);
                        }
                        // The key and cipher are set up only when the device lock screen is
                        // secure. If cipherInit returns false, fingerprint authentication is
                        // simply not started.
                        if (!keyguardManager.isKeyguardSecure()) {

                            textView.setText("Lock screen security not enabled in Settings");
                        } else {
                            generateKey();

                            if (cipherInit()) {
                                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                FingerprintHandler helper = new FingerprintHandler(this);
                                helper.startAuth(fingerprintManager, cryptoObject);
                            }
                        }
                    }
                }
            }


        } else {
            headerlayout.setVisibility(View.GONE);
            setpinlayout.setVisibility(View.VISIBLE);
            Checklocktype();
        }


    }

    /**
     * Routes by the stored "valid_locktype". With 0 and a saved pattern it opens
     * PatternLockActivity, and with 1 it opens NewLogic; both use request code 3 and finish this
     * activity right away. With 2 it shows the header instead of the pin layout. Any other case
     * falls through to pattern setup.
     */
    public void Checklocktype() {


        toast = Toast.makeText(SetPatternActivity.this, "", Toast.LENGTH_SHORT);
        Log.e("get pattern", "Type " + Utils.getIntFromUserDefaults(SetPatternActivity.this, "valid_locktype"));
        if (Utils.getIntFromUserDefaults(SetPatternActivity.this, "valid_locktype") == 0) {
            if (!Utils.getFromUserDefaults(SetPatternActivity.this, "valid_pattern").equals("")) {
                Log.e("PATTERN LOCK SET", " dfkds ");
                Intent i = new Intent(SetPatternActivity.this, PatternLockActivity.class);
                Bundle b = new Bundle();
                b.putString("Data", "SetPatternActivity");
                b.putString("Packagename", "com.renvotia.applock100");
                i.putExtras(b);
                startActivityForResult(i, 3);

                finish();
            }
        } else if (Utils.getIntFromUserDefaults(SetPatternActivity.this, "valid_locktype") == 1) {

            Log.e("PIN LOCK SET", " dfkds ");
            Intent i = new Intent(SetPatternActivity.this, NewLogic.class);
            Bundle b = new Bundle();
            b.putString("Data", "SetPatternActivity");
            b.putString("Packagename", "com.renvotia.applock100");
            i.putExtras(b);
            startActivityForResult(i, 3);

            finish();

        } else if (Utils.getIntFromUserDefaults(SetPatternActivity.this, "valid_locktype") == 2) {

            setpinlayout.setVisibility(View.GONE);
            headerlayout.setVisibility(View.VISIBLE);

        }

        // Runs on every branch, including those that already called finish, so the pattern
        // listener is always attached to the inflated view.
        patternView = (PatternView) findViewById(R.id.patternView);
        message = (TextView) findViewById(R.id.message);

        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                // A size of 3 or less rejects short patterns: three dots are refused, while four
                // dots are accepted.
                if (patternView.getPattern().size() <= 3) {
                    toast.setText("Please choose atleast 4 dots.");
                    toast.show();
                    patternView.clearPattern();
                    message.setText("Draw your unlock pattern first.");
                } else {
                    String pattern = patternView.getPatternString();
                    Log.d("pattern:", "pattern detected");
                    // The first accepted draw is only remembered and the grid cleared; the second
                    // draw is compared to it with equals on the pattern strings.
                    if (TextUtils.isEmpty(tempPattern)) {

                        message.setText("Draw pattern again to confirm");
                        tempPattern = pattern;
                        patternView.clearPattern();
                    } else {
                        if (pattern.equals(tempPattern)) {
                            // Lock type 0 is stored together with the pattern string, which is
                            // what Checklocktype checks on the next launch to route to
                            // PatternLockActivity.
                            Utils.saveIntToUserDefaults(SetPatternActivity.this, "valid_locktype", 0);
                            Utils.saveToUserDefaults(SetPatternActivity.this, "valid_pattern", pattern);

                            Intent i = new Intent(SetPatternActivity.this, SecurityQuestionActivity.class);
                            Bundle b = new Bundle();
                            b.putString("Pattern", tempPattern);
                            i.putExtras(b);
                            startActivity(i);
                            finish();
                            // finish only schedules teardown, so the provider inserts still run
                            // afterwards while tempPattern still equals the confirmed pattern.
                            saveToProvider();
                        } else {
                            message.setText("Try again!");
                            toast.setText("Pattern not matched.");
                            toast.show();
                            patternView.clearPattern();
                            tempPattern = "";
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 3 is the one Checklocktype uses when launching the lock screens; any
            // other code or result leaves the activity open.
            if (requestCode == 3) {
                finish();
            }
        }
    }

    /**
     * Inserts three separate rows, each tagged by its "type" column: a package row, a password row
     * carrying the confirmed pattern, and an IS_LOCK row whose status is set to 1.
     */
    private void saveToProvider() {
        ContentValues values = new ContentValues();
        values.put("type", "PACKAGE");
        values.put("datas", "com.app");
        getContentResolver().insert(MyProvider.CONTENT_URI, values);

        ContentValues values1 = new ContentValues();
        values1.put("type", "PASSWORD");
        values1.put("datas", tempPattern);
        getContentResolver().insert(MyProvider.CONTENT_URI, values1);

        ContentValues values2 = new ContentValues();
        values2.put("type", "IS_LOCK");
        values2.put("status", 1);
        getContentResolver().insert(MyProvider.CONTENT_URI, values2);
    }


    /**
     * Sends an empty-bodied POST to Urls.GET_THEMES. The call returns immediately, and results
     * arrive in GetDataResponseHanlder.
     */
    private void getData() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        client.post(getApplicationContext(), Urls.GET_THEMES, params, new GetDataResponseHanlder());
    }

    /**
     * Receives the theme-list response; it is an inner class because it writes this activity's
     * theme lists and preferences.
     */
    public class GetDataResponseHanlder extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.e(TAG, "-" + new String(responseBody));
            // The raw body is stored under "Theme" before parsing, so it is kept even when parsing
            // then fails.
            Utils.saveToUserDefaults(SetPatternActivity.this, "Theme", new String(responseBody));
            Gson gson = new Gson();
            Theme data;
            try {
                // A malformed body is passed to onFailure, and the early return leaves both lists
                // and both saved theme entries untouched.
                data = Theme.fromAnswer(responseBody);
            } catch (JsonSyntaxException e) {
                onFailure(statusCode, headers, responseBody, e);
                return;
            }
            Themes t = new Themes();
            t.name = "defaultTheme";
            t.packagename = "";
            t.themeImage = "";
            t.isNative = true;
            // Clearing first keeps a repeated response from duplicating entries, and the default
            // theme is re-added so it stays first.
            downLoadedThemeList.clear();
            featuredThemeList.clear();
            downLoadedThemeList.add(t);
            // Each fetched theme goes to exactly one list. For example, 5 themes with 2 installed
            // give 3 downloaded entries (default plus 2) and 3 featured entries.
            for (int i = 0; i < data.listThemes.size(); i++) {
                PackageManager pm = getPackageManager();
                boolean isAppInstalled = isPackageInstalled(data.listThemes.get(i).packagename, pm);
                Log.e(TAG, " " + i + " " + isAppInstalled);
                if (isAppInstalled) {
                    downLoadedThemeList.add(data.listThemes.get(i));
                } else {
                    featuredThemeList.add(data.listThemes.get(i));
                }
            }
            Log.e(TAG, "Total Theme==>" + data.listThemes.size());
            Log.e(TAG, "Downloaded Theme==>" + downLoadedThemeList.size());
            Log.e(TAG, "Featured Theme===>" + featuredThemeList.size());

            String result = gson.toJson(downLoadedThemeList);
            Utils.saveDownLoadedTheme(SetPatternActivity.this, "DownLoadedTheme", result);


            String result1 = gson.toJson(featuredThemeList);
            Utils.saveFeaturedTheme(SetPatternActivity.this, "FeaturedTheme", result1);

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            error.printStackTrace();
            Log.e(TAG, "Status Code-" + statusCode);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    private boolean isPackageInstalled(String package_name, PackageManager pm) {
        try {
            pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "screen name: " + "SetPatternActivity");
        // Reports a screen view each time the activity resumes, not just once per creation.
        mTracker.setScreenName("SetPattern");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Generate the key
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // Loading with null initialises the Android Keystore, which has no backing file to
            // read.
            keyStore.load(null);


            // The CBC block mode and PKCS7 padding must match the transformation in cipherInit, or
            // initialising the cipher with this key fails. Requiring user authentication makes the
            // key usable only through an authenticated fingerprint CryptoObject.
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)

                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public boolean cipherInit() {

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }


        try {
            Key key;
            keyStore.load(null);
            // Looks up the key generateKey stored under the same alias; no password is used
            // because the keystore manages the key.
            key = keyStore.getKey(KEY_NAME, null);

            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) key);
            return true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }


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

}
