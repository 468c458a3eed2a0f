/*
 * Decodes a base64 data URL from the web layer and writes its bytes as a new entry in the shared
 * Downloads collection, under a 周周拓客 subfolder, then resolves with the entry's content URI. The
 * MIME type read from the URL header sets both the stored type and a default extension, and that
 * extension is added to the caller's optional name. The entry is inserted as pending, written, and
 * then published by clearing the flag, and these steps must stay in that order.
 */
package com.talvebex.tuoke;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * Saves files (CSV, text, JSON, PDF, ZIP, other binary) from a data URL via MediaStore Downloads.
 * Called from WebView as Capacitor plugin `SaveFile`. Only Android 10+ is supported.
 */
@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        String dataUrl = call.getString("dataUrl");
        if (dataUrl == null || dataUrl.isEmpty()) {
            call.reject("missing dataUrl");
            return;
        }
        // RELATIVE_PATH and IS_PENDING, used below, exist only from API 29, so older devices are
        // rejected before any work is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("unsupported on this Android version");
            return;
        }
        try {
            String mime = "application/octet-stream";
            String base64;
            // For example, "data:text/csv;base64,QUJD" gives mime "text/csv" and payload "QUJD".
            // If there is no comma, or the comma is at index 0, the whole string is decoded as
            // base64 and the type stays octet-stream.
            int comma = dataUrl.indexOf(',');
            if (comma > 0) {
                String head = dataUrl.substring(0, comma);
                int colon = head.indexOf(':');
                int semicolon = head.indexOf(';');
                if (colon >= 0 && semicolon > colon) {
                    mime = head.substring(colon + 1, semicolon);
                }
                base64 = dataUrl.substring(comma + 1);
            } else {
                base64 = dataUrl;
            }

            String ext;
            // The order matters: "text/csv" also contains "text", so the csv test must come first.
            // "application/json" gives ".json", and any unmatched type gives ".bin".
            if (mime.contains("csv")) ext = ".csv";
            else if (mime.contains("text")) ext = ".txt";
            else if (mime.contains("json")) ext = ".json";
            else if (mime.contains("pdf")) ext = ".pdf";
            else if (mime.contains("zip")) ext = ".zip";
            else ext = ".bin";

            String fileName = call.getString("fileName");
            if (fileName == null || fileName.isEmpty()) {
                fileName = "talvebex_" + System.currentTimeMillis() + ext;
            } else if (!fileName.toLowerCase().endsWith(ext) && !fileName.contains(".")) {
                fileName = fileName + ext;
            }

            // Malformed base64 throws here and is reported through the catch as "save failed".
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/周周拓客");
            values.put(MediaStore.Downloads.IS_PENDING, 1);

            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri uri = getActivity().getContentResolver().insert(collection, values);
            if (uri == null) {
                call.reject("insert failed");
                return;
            }
            try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
                out.write(bytes);
            } catch (Exception e) {
                getActivity().getContentResolver().delete(uri, null, null);
                throw e;
            }

            // The values are cleared so the update changes only IS_PENDING instead of sending the
            // name, type and path again.
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            getActivity().getContentResolver().update(uri, values, null, null);

            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
        }
    }
}
