/*
 * Keeps this Cordova activity's start page from loading until all of the app's declared
 * permissions are granted. Any that are missing are requested first, and startup waits for the
 * result callback. Once nothing is missing, appRunning reads the line number, a device identifier,
 * the version name and the screen size and passes them to the launch URL as query parameters.
 * Refusing any permission closes the activity. It also re-hides the system bars whenever they
 * reappear and ignores the back button.
 */
package com.quaretia.gasmax2023;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult, so only the result
     * of this request can start the app.
     */
    private static final int REQUEST_APP_PERMISSIONS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestPermissions();

        View decorView = getWindow().getDecorView();
        // Runs whenever the system UI visibility changes. When the FULLSCREEN bit is cleared,
        // meaning the status bar came back, it reapplies sticky immersive mode so both bars hide
        // again.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                );
            }
        });
    }

    // 앱 시작 시 이 함수가 실행됨
    private void appRunning() throws SecurityException
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNo = manager.getLine1Number();
        String deviceId = getDeviceId(false);
        String ver = getVersionName();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // A null line number becomes an empty string and any other number is URI-encoded. For
        // example, version 2.1.1 on a 1080x1920 screen ends the query with
        // "&ver=2.1.1&width=1080&height=1920".
        String queryParam = String.format(Locale.KOREA, "?no=%s&mac=%s&ver=%s&width=%d&height=%d", phoneNo == null ? "" : Uri.encode(phoneNo), deviceId, ver, width, height);
        loadUrl(launchUrl + queryParam);
    }

    private String getDeviceId(boolean useAndroidId) throws SecurityException
    {
        // Above API 28, or when the caller asks for it, ANDROID_ID is returned. Otherwise the
        // telephony device ID is tried first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || useAndroidId)
        {
            // 기기 식별값(ANDROID_ID) 얻기
            return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else
        {
            TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = manager.getDeviceId();
            if (deviceId != null && !deviceId.equalsIgnoreCase("unknown"))
            {
                return deviceId;
            }
            // A null or "unknown" telephony ID falls back to this call with true, which always
            // takes the ANDROID_ID branch, so the recursion goes one level at most.
            return getDeviceId(true);
        }
    }

    private void requestPermissions()
    {
        String[] noAllowPermissions = getRequiredPermissions();
        if (noAllowPermissions != null && noAllowPermissions.length > 0)
        {
            // appRunning is not called here; it waits until onRequestPermissionsResult reports
            // that every permission was granted.
            ActivityCompat.requestPermissions(this, noAllowPermissions, REQUEST_APP_PERMISSIONS);
        } else {
            appRunning();
        }
    }

    private String[] getRequiredPermissions()
    {
        try {
            // GET_PERMISSIONS fills requestedPermissions with the permissions the app declares.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);

            if (info.requestedPermissions != null && info.requestedPermissions.length > 0) {
                List<String> noAllowPermissions = new ArrayList<>();
                for (String perm : info.requestedPermissions) {
                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                        noAllowPermissions.add(perm);
                    }
                }
                if (!noAllowPermissions.isEmpty()) {
                    return noAllowPermissions.toArray(new String[0]);
                }
            }
        } catch (Exception e){ }

        // Null covers both "all granted" and "lookup failed", so the caller treats either case as
        // nothing to request and starts the app at once.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_APP_PERMISSIONS) {
            //  block in non granted case
            // A null or empty result array is an interrupted request and counts as a refusal.
            boolean allGranted = grantResults != null && grantResults.length > 0;
            if (grantResults != null) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // Startup happens only when every result is PERMISSION_GRANTED; any refusal finishes
            // the activity instead.
            if (allGranted) {
                appRunning();
            } else {
                finish();
            }
        }
    }

    /**
     * The empty body replaces the default back behaviour, so pressing back neither navigates nor
     * closes the activity.
     */
    @Override
    public void onBackPressed()
    {
        // 백버튼 종료 불가
    }

    /**
     * Static, so the version can be read without an activity instance. It returns the same value
     * that appRunning sends as the ver parameter.
     */
    public static String getVersionName()
    {
        return BuildConfig.VERSION_NAME;
    }
}
