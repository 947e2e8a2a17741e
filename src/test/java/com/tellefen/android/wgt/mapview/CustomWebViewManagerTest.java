package com.tellefen.android.wgt.mapview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.backend.BackendServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline map tiles, mbtiles://z/x/y.png served from the MBTiles file. */
@RunWith(RobolectricTestRunner.class)
public class CustomWebViewManagerTest {

    @Test
    public void servesTilesFromTheMbtilesFileAndFallsThroughForOthers() throws Exception {
        // The bytes are only compared back whole after being served.
        byte[] tile = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ReactHost host = new ReactHost();
        BackendServer backend = new BackendServer().start();
        backend.addUser(1, "Wang", null, "t1");
        // the session names the file
        host.start(null, backend, 1, "t1");
        File file = new File(host.context.getFilesDir(), "hj15-18.mbtiles");
        // Removes any file from an earlier run so the insert below is the only row.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the tiles table is created, with the four columns the lookup is keyed and answered
        // by.
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        ContentValues row = new ContentValues();
        row.put("zoom_level", 15);
        row.put("tile_column", 27000);
        row.put("tile_row", 13000);
        row.put("tile_data", tile);
        db.insert("tiles", null, row);
        db.close();

        ReactApplicationContext reactContext = host.context;
        ThemedReactContext themed = new ThemedReactContext(reactContext, reactContext);
        WebView view = new CustomWebViewManager().createView(1, themed, null, null, null);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The z, x and y path parts map to zoom_level, tile_column and tile_row, so 15/27000/13000
        // hits the inserted row.
        WebResourceResponse response = client.shouldInterceptRequest(view, request("mbtiles://15/27000/13000.png"));
        // The response is typed image/jpeg even though the URL ends in .png.
        assertEquals("image/jpeg", response.getMimeType());
        byte[] got = new byte[tile.length];
        // A single read returns the whole tile.
        assertEquals(tile.length, response.getData().read(got));
        assertArrayEquals(tile, got);

        // Row 13001 has no tile, and the client returns null rather than an empty response.
        assertNull(client.shouldInterceptRequest(view, request("mbtiles://15/27000/13001.png")));
        // Any other scheme is not intercepted.
        assertNull(client.shouldInterceptRequest(view, request("https://example.org/a.png")));
        backend.shutdown();
    }

    /**
     * A minimal request whose URL comes from the argument; the other methods return fixed values.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
