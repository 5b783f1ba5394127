/*
 * Gives the app's web page a way to ask for Android runtime permissions and hear back through a
 * page event, and sets up the notification channels. The page calls requestMediaPermissions with
 * its own request id. Only the permissions still missing are requested; if none are missing,
 * success is reported at once. Otherwise the system result goes through handlePermissionResult to
 * dispatchPermissionResult, which sends a CustomEvent into the WebView. Only one request id is
 * held in pendingPermissionRequestId, so a newer call replaces the id that an earlier, unfinished
 * request would echo.
 */
package com.midanix.messenger;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private ActivityResultLauncher<String[]> permissionLauncher;
    private String pendingPermissionRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AndroidX requires the launcher to be registered before the activity reaches STARTED,
        // which is why this comes ahead of super.onCreate.
        permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::handlePermissionResult
        );
        super.onCreate(savedInstanceState);
        createNotificationChannels();
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.addJavascriptInterface(new AndroidPermissionBridge(), "NexaAndroidPermissions");
        }
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26. Creating a channel id that already exists
        // again just updates its name and description, so running this on every launch is
        // harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel messages = new NotificationChannel("messages", "NEXA messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Chat and story notifications");
        NotificationChannel calls = new NotificationChannel("calls", "NEXA calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Incoming call notifications");
        calls.enableVibration(true);
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(calls);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void handlePermissionResult(Map<String, Boolean> result) {
        JSONArray denied = new JSONArray();
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            // A missing or false value counts as denied; granted stays true only when every entry
            // is TRUE and there is one, as a cancelled request gives an empty map.
            if (!Boolean.TRUE.equals(entry.getValue())) denied.put(entry.getKey());
        }
        // For example, {CAMERA: true, RECORD_AUDIO: false} gives denied
        // ["android.permission.RECORD_AUDIO"] and granted false.
        dispatchPermissionResult(!result.isEmpty() && denied.length() == 0, denied);
    }

    private void dispatchPermissionResult(boolean granted, JSONArray denied) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("requestId", pendingPermissionRequestId);
            detail.put("granted", granted);
            detail.put("denied", denied);
            // The JSON text is inserted as a JavaScript object literal, because a JSON string is
            // already a valid expression.
            String script = "window.dispatchEvent(new CustomEvent('nexa:android-permissions-result',{detail:" + detail.toString() + "}));";
            // evaluateJavascript must be called on the UI thread, and the callback may arrive off
            // it.
            runOnUiThread(() -> {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null) webView.evaluateJavascript(script, null);
            });
        } catch (Exception ignored) {
        } finally {
            // Runs even if building the JSON throws. When the id is null, JSONObject.put drops the
            // key, so such an event carries no requestId.
            pendingPermissionRequestId = null;
        }
    }

    public class AndroidPermissionBridge {
        @JavascriptInterface
        public void requestMediaPermissions(String requestId, boolean audio, boolean video, boolean notifications) {
            // JavascriptInterface methods run on a WebView background thread. Moving to the UI
            // thread keeps the pending id and the launcher on one thread.
            runOnUiThread(() -> {
                pendingPermissionRequestId = requestId;
                ArrayList<String> permissions = new ArrayList<>();
                if (audio && !hasPermission(Manifest.permission.RECORD_AUDIO)) permissions.add(Manifest.permission.RECORD_AUDIO);
                if (video && !hasPermission(Manifest.permission.CAMERA)) permissions.add(Manifest.permission.CAMERA);
                // POST_NOTIFICATIONS is a runtime permission only from API 33; below that it is
                // treated as already held.
                if (notifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                // For example, audio already granted and video not asked for gives an empty list,
                // so the page gets granted true with an empty denied array.
                if (permissions.isEmpty()) {
                    dispatchPermissionResult(true, new JSONArray());
                    return;
                }
                permissionLauncher.launch(permissions.toArray(new String[0]));
            });
        }
    }
}
