/*
 * Decodes a base64 image data URL from the web layer, checks that it is a readable bitmap, and
 * re-encodes it into the shared Pictures collection under a 周周拓客 subfolder, then resolves with the
 * new entry's content URI. The entry is inserted as pending, filled, and then published by
 * clearing the flag, so other apps do not see it half-written.
 */
package com.talvebex.tuoke;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves images to the MediaStore Pictures folder on Android 10+.
 * Called from WebView as `Capacitor.Plugins.SaveImage.save({ dataUrl: 'data:image/png;base64,...' })`
 */
@CapacitorPlugin(name = "SaveImage")
public class SaveImagePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        String dataUrl = call.getString("dataUrl");
        if (dataUrl == null || dataUrl.isEmpty()) {
            call.reject("missing dataUrl");
            return;
        }
        // Calls are rejected below API 29, where the RELATIVE_PATH and IS_PENDING columns used
        // here are not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("unsupported on this Android version");
            return;
        }
        try {
            // Parse 'data:image/png;base64,AAAA...'
            String mime = "image/png";
            String base64;
            int comma = dataUrl.indexOf(',');
            // With no comma, the whole string is decoded and the type defaults to image/png. A
            // header without ';' also keeps that default.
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

            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // A null bitmap means the bytes are not a decodable image. Rejecting here avoids
            // creating an empty MediaStore row.
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) {
                call.reject("invalid image");
                return;
            }

            // Only a type containing "jpeg" gives .jpg, image/jpeg and JPEG output. For instance,
            // "image/webp" gets .png, image/png and PNG encoding. The name is always generated from
            // the timestamp, and the caller cannot choose it.
            String ext = mime.contains("jpeg") ? ".jpg" : ".png";
            String fileName = "talvebex_" + System.currentTimeMillis() + ext;

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, ext.equals(".jpg") ? "image/jpeg" : "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/周周拓客");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = getActivity().getContentResolver().insert(collection, values);
            if (uri == null) {
                call.reject("insert failed");
                return;
            }
            try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
                // The decoded bitmap is re-compressed instead of the original bytes being copied.
                // Quality 100 matters for JPEG and is ignored by lossless PNG.
                if (!bmp.compress(mime.contains("jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("encode failed");
                }
            } catch (Exception e) {
                getActivity().getContentResolver().delete(uri, null, null);
                throw e;
            }

            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            getActivity().getContentResolver().update(uri, values, null, null);

            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
        }
    }
}
