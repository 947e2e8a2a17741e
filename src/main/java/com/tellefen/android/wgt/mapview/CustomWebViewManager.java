package com.tellefen.android.wgt.mapview;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.io.InputStream;

@ReactModule(name = CustomWebViewManager.REACT_CLASS)
public class CustomWebViewManager extends RNCWebViewManager {
    private static final String TAG = "CustomWebViewManager";

    protected static final String REACT_CLASS = "RCTCustomWebView";

    @Override
    protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        return new CustomWebView(reactContext);
    }

    /**
     * Puts the tile-serving client on each view as the manager sets it up; the parent method is
     * not called here.
     */
    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        view.setWebViewClient(new CustomWebViewClient());
    }

    protected static class CustomWebView extends RNCWebViewManager.RNCWebView {

        public CustomWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }
    }

    protected static class CustomWebViewClient extends RNCWebViewManager.RNCWebViewClient {
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (uri.toString().startsWith("mbtiles://")) {
                InputStream inputStream = MBTilesReaderInstance.getInstance().getImage(uri.toString());
                // A null stream means no row matched or the query failed, so the request falls
                // through to the parent client.
                if(inputStream != null){
                    return new WebResourceResponse("image/jpeg","utf-8", inputStream);
                }

            }
            // Logged for each request that is not answered from the tile file.
            Log.d(TAG,"shouldInterceptRequest: " + uri);
            return super.shouldInterceptRequest(view, request);
        }
    }


    @Override
    public String getName() {
        // Matches the @ReactModule name, so the JavaScript side refers to this view as
        // RCTCustomWebView.
        return REACT_CLASS;
    }
}
