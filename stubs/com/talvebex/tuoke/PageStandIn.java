/*
 * Stand-in for the app's page, which Robolectric cannot run: starts MainActivity as a launcher
 * would, posts plugin calls to the WebView's "androidBridge" as native-bridge.js does and awaits
 * the bridge's answer. It fills only the WebView's gaps here and gives MimeTypeMap, which the fake
 * MediaStore names entries by, the types a device knows. README: Start.
 */
package com.talvebex.tuoke;

import static android.provider.MediaStore.MediaColumns.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;
import com.getcapacitor.MessageHandler;
import java.io.InputStream;
import java.nio.file.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageStandIn.NoServiceWorkers.class)
public class PageStandIn {
    private static final String[] MIME_TYPES = {"csv", "text/csv", "txt", "text/plain", "json", "application/json",
        "pdf", "application/pdf", "zip", "application/zip", "bin", "application/octet-stream",
        "png", "image/png", "jpg", "image/jpeg"};

    public MainActivity activity;
    public WebView webView;
    private int lastCallbackId;

    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        // Reports a fixed WebView version instead of the version installed on a device.
        webViewPackage.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        // After clearing, only these eight extension and type pairs are known, whereas a device's
        // MimeTypeMap knows many more; any other lookup gives null here.
        for (int i = 0; i < MIME_TYPES.length; i += 2) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(MIME_TYPES[i], MIME_TYPES[i + 1]);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a call as the page does and returns the object that the bridge hands to Capacitor.fromNative. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
        }
        throw new AssertionError("no answer to " + message);
    }

    /** The saved entry's row, read back through the ContentResolver. */
    public ContentValues entry(String uri) {
        try (Cursor row = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            row.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(row, values);
            return values;
        }
    }

    public byte[] bytes(String uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject request = new JSONObject(line);
            JSONObject answer = call(request.getString("pluginId"), request.getString("methodName"),
                request.optJSONObject("options"));
            System.out.println(answer);
            String uri = answer.has("data") ? answer.getJSONObject("data").optString("uri", null) : null;
            if (uri == null) continue;
            ContentValues entry = entry(uri);
            System.out.println("  " + entry.get(DISPLAY_NAME) + " | " + entry.get(MIME_TYPE) + " | " + entry.get(RELATIVE_PATH)
                + " | pending " + entry.get(IS_PENDING));
        }
    }

    /** Robolectric has no ServiceWorkerController; this one does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Returns null settings, whereas Android's controller returns a
                // ServiceWorkerWebSettings object; the client passed in is ignored.
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
