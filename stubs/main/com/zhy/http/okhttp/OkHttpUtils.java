// Stand-in for okhttputils (com.zhy:okhttputils), which no registry serves: the postString()
// request chain the project calls, over okhttp. Written from its callers.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /**
     * A POST whose body is a string of the given media type.
     */
    public static class PostStringBuilder {
        private String url;
        private final Headers.Builder headers = new Headers.Builder();
        private String content = "";
        private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

        public PostStringBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostStringBuilder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public PostStringBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PostStringBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).headers(headers.build())
                    .post(RequestBody.create(content, mediaType)).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /**
         * Runs the request on okhttp's worker thread, parses the response there, then hands the
         * result or the error (id 0) to the callback on the main thread.
         */
        public <T> void execute(final Callback<T> callback) {
            // No onBefore or onAfter hook runs around the call here, since this Callback has none;
            // okhttputils calls onBefore before sending the request and onAfter after onResponse
            // or onError.
            final Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    mainHandler.post(() -> callback.onError(c, e, 0));
                }

                @Override
                public void onResponse(Call c, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response's code is : " + response.code());
                        }
                        final T result = callback.parseNetworkResponse(response, 0);
                        mainHandler.post(() -> callback.onResponse(result, 0));
                    } catch (Exception e) {
                        mainHandler.post(() -> callback.onError(c, e, 0));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
