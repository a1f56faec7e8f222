/*
 * Robolectric tests that launch MainActivity, answer its phone-state permission request and check
 * what the WebView then loads. The URL is built from the line number, a device id and fixed
 * version and size values. setUp seeds the shared telephony shadow and ANDROID_ID that every
 * launch reads. Further tests cover refusal, the restored immersive flags and Back.
 */
package com.quaretia.gasmax2023;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Held as a field so that setUp and each test change the same TelephonyManager shadow that the
     * launched activity reads.
     */
    private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    @Before
    public void setUp()
    {
        telephony.setLine1Number("+821012345678");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /**
     * Builds MainActivity from the launcher intent and runs it through setup, so any permission
     * request made at start-up has already happened when this returns.
     */
    private Activity launch()
    {
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /**
     * Returns null both when no WebView has that id and when one exists but has loaded nothing, so
     * null means no page either way.
     */
    private static String page(Activity activity)
    {
        WebView webView = activity.findViewById(100);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    private static String url(String deviceId)
    {
        // For deviceId a1b2c3 this gives no=%2B821012345678&mac=a1b2c3 followed by the fixed
        // values; %2B is the percent-encoded plus of the line number set in setUp.
        return "file:///android_asset/www/index.html?no=%2B821012345678&mac=" + deviceId + "&ver=2.1.1&width=320&height=470";
    }

    @Test
    public void launchAsksForPhoneStateAndLoadsNothing()
    {
        Activity activity = launch();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PHONE_STATE, request.requestedPermissions);
        assertNull(page(activity));
    }

    @Test
    public void grantLoadsPageWithDeviceDetails()
    {
        Activity activity = launch();
        // The grant is made in the shadow before the callback runs, so any permission check inside
        // the callback sees it.
        shadowOf(app).grantPermissions(PHONE_STATE);
        activity.onRequestPermissionsResult(1, PHONE_STATE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(url("a1b2c3"), page(activity));
    }

    @Test
    public void refusalClosesWithoutPage()
    {
        Activity activity = launch();
        activity.onRequestPermissionsResult(1, PHONE_STATE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertNull(page(activity));

        Activity interrupted = launch();
        // Empty arrays model a request that ended before the user answered; it must close just as
        // a refusal does.
        interrupted.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
        assertNull(page(interrupted));
    }

    @Test
    public void alreadyGrantedLoadsAtOnce()
    {
        shadowOf(app).grantPermissions(PHONE_STATE);
        Activity activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(url("a1b2c3"), page(activity));
        telephony.setLine1Number(null);
        // With a null line number, the no parameter is expected to be empty: no=&mac=a1b2c3.
        assertEquals(url("a1b2c3").replace("%2B821012345678", ""), page(launch()));
    }

    @Test
    public void oldPhoneUsesTelephonyDeviceIdUnlessUnknown()
    {
        shadowOf(app).grantPermissions(PHONE_STATE);
        // Robolectric resets SDK_INT before the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // On API 28 the telephony device id is expected in mac, while the value unknown falls back
        // to ANDROID_ID.
        telephony.setDeviceId("356938035643809");
        assertEquals(url("356938035643809"), page(launch()));
        telephony.setDeviceId("unknown");
        assertEquals(url("a1b2c3"), page(launch()));
    }

    @Test
    public void statusBarShowingRestoresImmersiveFlags()
    {
        View decorView = launch().getWindow().getDecorView();
        // Reporting visibility 0, as when the bars reappear, must bring back all six immersive
        // flags together.
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, decorView.getSystemUiVisibility());
    }

    @Test
    public void backLeavesActivityOpen()
    {
        Activity activity = launch();
        View decorView = activity.getWindow().getDecorView();
        // A down event followed by an up event makes a full Back press, yet the activity must stay
        // open.
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
