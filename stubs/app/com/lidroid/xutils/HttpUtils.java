// Stands in for xUtils 2's HttpUtils: file downloads and multipart posts over HttpURLConnection.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Each call runs on a thread of its own; every callback is posted to the main looper.
 */
public class HttpUtils {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Streams url into the file target. Resuming and renaming are not done.
     */
    public void download(final String url, final String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callBack) {
        // Returns nothing, unlike xUtils 2, whose download returns an HttpHandler that can cancel
        // the transfer.
        start(callBack, new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = check((HttpURLConnection) new URL(url).openConnection());
                    final long total = conn.getContentLengthLong();
                    File file = new File(target);
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[64 * 1024];
                        long current = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            final long done = current;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onLoading(total, done, false);
                                }
                            });
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    success(callBack, file);
                } catch (IOException e) {
                    failure(callBack, e);
                }
            }
        });
    }

    /**
     * Posts params as multipart/form-data; the result is the reply's text.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        // Always sends multipart/form-data, even with text parameters only, whereas xUtils 2 sends
        // text-only parameters URL-encoded. It also returns no HttpHandler.
        start(callBack, new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    String boundary = UUID.randomUUID().toString();
                    conn.setRequestMethod(method.name());
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = conn.getOutputStream();
                    try {
                        params.writeMultipart(out, boundary);
                    } finally {
                        out.close();
                    }
                    check(conn);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            text.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    success(callBack, new String(text.toByteArray(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    failure(callBack, e);
                }
            }
        });
    }

    /**
     * An answer other than 2xx becomes an IOException.
     */
    private static HttpURLConnection check(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = "HTTP " + code + " " + conn.getResponseMessage();
            conn.disconnect();
            throw new IOException(message);
        }
        return conn;
    }

    private void start(final RequestCallBack<?> callBack, Runnable work) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        Thread thread = new Thread(work, "HttpUtils");
        thread.setDaemon(true);
        thread.start();
    }

    private <T> void success(final RequestCallBack<T> callBack, final T result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(new ResponseInfo<T>(result));
            }
        });
    }

    private void failure(final RequestCallBack<?> callBack, IOException e) {
        final HttpException error = new HttpException(e.getMessage(), e);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, error.getMessage());
            }
        });
    }
}
