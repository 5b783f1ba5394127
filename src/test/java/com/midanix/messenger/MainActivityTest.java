/*
 * Robolectric tests that start MainActivity and check three things: its WebView is the first child
 * of the content view and carries a JavaScript interface named NexaAndroidPermissions, the
 * messages and calls notification channels exist, and a permission request made through that
 * interface comes back to the page. Each test gets a fresh activity from start and calls the
 * interface object directly, as page script would. It then idles the main looper so posted work
 * runs, and parses the JSON detail out of the last script the WebView evaluated.
 */
package com.midanix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The permissions one request with all three flags set is expected to ask for; the order
     * matters because subList(1, 3) below picks CAMERA and POST_NOTIFICATIONS.
     */
    private static final List<String> ASKED = Arrays.asList(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so the WebView exists before
        // getBridge is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startShowsThePageWithChannelsAndBridge() {
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(shadowOf(webView).getJavascriptInterface("NexaAndroidPermissions"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel messages = manager.getNotificationChannel("messages");
        assertEquals("NEXA messages", messages.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.getImportance());
        assertEquals("Chat and story notifications", messages.getDescription());
        NotificationChannel calls = manager.getNotificationChannel("calls");
        assertEquals("NEXA calls", calls.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        assertEquals("Incoming call notifications", calls.getDescription());
        assertTrue(calls.shouldVibrate());
        assertEquals("Messenger", activity.getString(R.string.app_name));
    }

    @Test
    public void pageGetsDeniedPermissionsBack() throws Exception {
        requestFromPage("r1");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Compared as sets, so the order of the dialog request is not checked.
        assertEquals(new HashSet<>(ASKED), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        String[] declared = activity.getPackageManager()
            .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Each asked permission must also be declared in the manifest, or the request could not
        // succeed on a device.
        assertTrue(Arrays.asList(declared).containsAll(ASKED));

        // Only RECORD_AUDIO is granted and the other two are denied, so the page should see
        // granted false and denied holding CAMERA and POST_NOTIFICATIONS.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean microphone = request.requestedPermissions[i].equals(Manifest.permission.RECORD_AUDIO);
            results[i] = microphone ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Idle so a result posted back to the main thread reaches the WebView before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject detail = lastEventDetail();
        assertEquals("r1", detail.getString("requestId"));
        assertFalse(detail.getBoolean("granted"));
        assertEquals(new HashSet<>(ASKED.subList(1, 3)), toSet(detail.getJSONArray("denied")));
    }

    @Test
    public void grantedPermissionsAnswerWithoutDialog() throws Exception {
        // With all three already granted, no dialog request is recorded and the answer must still
        // reach the page.
        shadowOf(activity.getApplication()).grantPermissions(ASKED.toArray(new String[0]));
        requestFromPage("r2");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        JSONObject detail = lastEventDetail();
        assertEquals("r2", detail.getString("requestId"));
        assertTrue(detail.getBoolean("granted"));
        assertEquals(0, detail.getJSONArray("denied").length());
    }

    private void requestFromPage(String requestId) {
        Object bridge = shadowOf(webView).getJavascriptInterface("NexaAndroidPermissions");
        ((MainActivity.AndroidPermissionBridge) bridge).requestMediaPermissions(requestId, true, true, true);
        // Idle so any work the interface posts to the main thread has run before the caller
        // inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastEventDetail() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('nexa:android-permissions-result',{detail:";
        // The script itself is the failure message, so a mismatch shows what was actually sent.
        assertTrue(script, script.startsWith(prefix) && script.endsWith("}));"));
        // Drops the prefix and the four trailing characters "}));", so prefix + {"requestId":"r2"}
        // + "}));" yields {"requestId":"r2"}.
        return new JSONObject(script.substring(prefix.length(), script.length() - 4));
    }

    private static Set<String> toSet(JSONArray array) throws Exception {
        Set<String> set = new HashSet<>();
        // Collecting into a set ignores both order and duplicates in the denied array.
        for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
        return set;
    }
}
