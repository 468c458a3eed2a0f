/*
 * Launches MainActivity through PageStandIn for each test, sends plugin calls the way the web page
 * would, and checks the JSON answers along with the MediaStore rows and bytes they leave behind.
 * The helpers chain together: save builds the options and calls a plugin, uri and error pull a
 * field out of the answer, and savedName reads back the display name of the resulting entry. The
 * tests cover plugin registration, serving the local start page, file and image saves, naming
 * rules, the version call and rejected input.
 */
package com.talvebex.tuoke;

import static android.provider.MediaStore.MediaColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.*;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import com.getcapacitor.Bridge;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageStandIn.NoServiceWorkers.class)
public class MainActivityTest {
    /** A 2x3 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR42mM4IScHRAwoFABEDQYZ/CfO7AAAAABJRU5ErkJggg==";

    /**
     * JUnit creates a new test instance per test method, so each test gets its own page, activity
     * and callback counter.
     */
    private final PageStandIn page = new PageStandIn();

    @Before
    public void start() {
        page.start();
    }

    /**
     * putOpt drops null values, so a null argument leaves its key out of the options entirely;
     * badInputIsRejected relies on this to get "missing dataUrl".
     */
    private JSONObject save(String pluginId, String dataUrl, String fileName) throws Exception {
        return page.call(pluginId, "save", new JSONObject().putOpt("dataUrl", dataUrl).putOpt("fileName", fileName));
    }

    /**
     * getJSONObject throws when the answer has no "data", for example an error answer, which fails
     * the calling test.
     */
    private static String uri(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getString("uri");
    }

    /**
     * Always saves through SaveFile, never SaveImage.
     */
    private String savedName(String dataUrl, String fileName) throws Exception {
        return page.entry(uri(save("SaveFile", dataUrl, fileName))).getAsString(DISPLAY_NAME);
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void startsBridgeWithPluginsAndServesPage() throws Exception {
        Bridge bridge = page.activity.getBridge();
        for (String pluginId : new String[] {"SaveFile", "SaveImage", "Shell"}) {
            assertNotNull(pluginId, bridge.getPlugin(pluginId));
        }
        // Keeps the scheme and host of the URL the bridge loaded but sets the path to "/", so the
        // request targets the root page.
        Uri url = Uri.parse(shadowOf(page.webView).getLastLoadedUrl()).buildUpon().path("/").build();
        // Minimal GET request for the main frame, with no redirect, no gesture and no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Asks the bridge's local server directly, without the WebView, and reads the whole
        // response body; a null response would throw here.
        byte[] html = bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes();
        assertTrue(new String(html, StandardCharsets.UTF_8).contains("<title>周周拓客</title>"));
    }

    @Test
    public void saveFileWritesPublishedDownload() throws Exception {
        // The given name "report" has no extension, so the assertions expect ".csv" to be added
        // from the declared MIME type.
        String uri = uri(save("SaveFile", "data:text/csv;base64,QUJD", "report"));
        ContentValues entry = page.entry(uri);
        assertEquals("report.csv", entry.getAsString(DISPLAY_NAME));
        assertEquals("text/csv", entry.getAsString(MIME_TYPE));
        assertEquals("Download/周周拓客", entry.getAsString(RELATIVE_PATH));
        // IS_PENDING "0" shows the entry was published once writing finished.
        assertEquals("0", entry.getAsString(IS_PENDING));
        assertArrayEquals("ABC".getBytes(), page.bytes(uri));
    }

    @Test
    public void saveImageReencodesIntoPictures() throws Exception {
        String uri = uri(save("SaveImage", "data:image/png;base64," + PNG, null));
        ContentValues entry = page.entry(uri);
        // With no fileName, the saved name is generated as "talvebex_" followed by digits.
        assertTrue(entry.getAsString(DISPLAY_NAME).matches("talvebex_\\d+\\.png"));
        assertEquals("Pictures/周周拓客", entry.getAsString(RELATIVE_PATH));
        assertEquals("0", entry.getAsString(IS_PENDING));
        byte[] saved = page.bytes(uri);
        // Differing bytes show the image was decoded and written again rather than copied, while
        // its 2x3 size is kept.
        assertFalse(Arrays.equals(Base64.decode(PNG, 0), saved));
        Bitmap image = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(2, image.getWidth());
        assertEquals(3, image.getHeight());
    }

    @Test
    public void shellAnswersVersionName() throws Exception {
        assertEquals("1.0", page.call("Shell", "getVersion", new JSONObject()).getJSONObject("data").getString("value"));
    }

    @Test
    public void saveFileNameFollowsTypeAndGivenName() throws Exception {
        // Each row holds the declared type, the given name and the expected saved name;
        // "photo.jpg" keeps its own extension and gets no second one.
        String[][] cases = {
            {"text/csv", "a", "a.csv"}, {"text/plain", "a", "a.txt"}, {"application/json", "a", "a.json"},
            {"application/pdf", "a", "a.pdf"}, {"application/zip", "a", "a.zip"},
            {"application/octet-stream", "a", "a.bin"}, {"image/jpeg", "photo.jpg", "photo.jpg"},
        };
        for (String[] c : cases) {
            assertEquals(c[2], savedName("data:" + c[0] + ";base64,QUJD", c[1]));
        }
        // A null name takes the generated pattern with the type's extension, here ".txt".
        assertTrue(savedName("data:text/plain;base64,QUJD", null).matches("talvebex_\\d+\\.txt"));
    }

    @Test
    public void saveImageEncodesJpegOnlyForJpegType() throws Exception {
        // PNG bytes declared as image/jpeg: the output format and extension follow the declared
        // type, not the content.
        String uri = uri(save("SaveImage", "data:image/jpeg;base64," + PNG, null));
        assertTrue(page.entry(uri).getAsString(DISPLAY_NAME).endsWith(".jpg"));
        // JPEG output begins with the bytes FF D8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(page.bytes(uri), 2));
    }

    @Test
    public void badInputIsRejected() throws Exception {
        // Both save plugins must report the same messages for a missing dataUrl and for a payload
        // that fails to save.
        for (String pluginId : new String[] {"SaveFile", "SaveImage"}) {
            assertEquals("missing dataUrl", error(save(pluginId, null, null)));
            assertTrue(error(save(pluginId, "data:image/png;base64,QUJDR", null)).startsWith("save failed"));
        }
        // Only SaveImage is checked for a payload that is not a decodable image.
        assertEquals("invalid image", error(save("SaveImage", "data:image/png;base64,QUJD", null)));
    }
}
