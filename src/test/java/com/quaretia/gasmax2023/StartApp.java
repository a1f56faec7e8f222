/*
 * A single Robolectric test that hosts MainActivity using the line1, androidId and grant system
 * properties. It seeds the telephony shadow and ANDROID_ID, launches the activity and answers its
 * permission request. It then prints either the URL the WebView loaded or a note that the activity
 * closed.
 */
package com.quaretia.gasmax2023;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The start: plays the Android host for MainActivity (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(System.getProperty("line1"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId"));
        // Grant defaults to true. Only the exact value false denies, so an unset or misspelled
        // property still grants.
        boolean grant = !"false".equals(System.getProperty("grant"));

        Activity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Whatever MainActivity asked for is granted in the shadow before the callback, so
            // checks made there succeed.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // One result per requested permission, all the same: for example, a one-permission request
        // gets a one-entry array.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        // Cordova gives its WebView the id 100.
        System.out.println(activity.isFinishing() ? "MainActivity closed; no page loaded."
                : shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    }
}
