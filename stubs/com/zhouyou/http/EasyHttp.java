// Stand-in for RxEasyHttp's EasyHttp: global OkHttp settings (base URL, timeouts, retry, logging,
// interceptors) and file downloads with progress.
package com.zhouyou.http;

import android.app.Application;
import android.util.Log;

import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class EasyHttp {
    private static final EasyHttp INSTANCE = new EasyHttp();
    private static volatile String baseUrl;
    private static String tag;
    private static boolean debug;
    private static long readTimeOut = 10000, connectTimeout = 10000, writeTimeOut = 10000;
    private static int retryCount, retryDelay;
    private static final List<Interceptor> interceptors = new ArrayList<>();
    private static OkHttpClient client;

    /** Nothing to prepare: the client is built when first needed. */
    public static void init(Application application) {
    }

    public static EasyHttp getInstance() {
        return INSTANCE;
    }

    public EasyHttp setBaseUrl(String url) {
        baseUrl = url;
        return this;
    }

    public EasyHttp debug(String logTag, boolean isDebug) {
        tag = logTag;
        debug = isDebug;
        return changed();
    }

    public EasyHttp setReadTimeOut(long ms) {
        readTimeOut = ms;
        return changed();
    }

    public EasyHttp setConnectTimeout(long ms) {
        connectTimeout = ms;
        return changed();
    }

    public EasyHttp setWriteTimeOut(long ms) {
        writeTimeOut = ms;
        return changed();
    }

    public EasyHttp setRetryCount(int count) {
        retryCount = count;
        return changed();
    }

    public EasyHttp setRetryDelay(int ms) {
        retryDelay = ms;
        return changed();
    }

    public EasyHttp addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        return changed();
    }

    private static synchronized EasyHttp changed() {
        client = null;
        return INSTANCE;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /** The client for the current settings; built again after any setting changes. */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client != null) return client;
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        final int count = retryCount, delay = retryDelay;
        // A call failing with an IOException is tried again up to count times, delay ms apart.
        if (count > 0) b.addInterceptor(chain -> {
            for (int i = 0; ; i++) {
                try {
                    return chain.proceed(chain.request());
                } catch (IOException e) {
                    if (i >= count) throw e;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        throw new InterruptedIOException();
                    }
                }
            }
        });
        for (Interceptor i : interceptors) b.addInterceptor(i);
        final String logTag = tag;
        // Only the method, URL, status and elapsed milliseconds are logged here, whereas
        // RxEasyHttp's debug adds its logging interceptor at body level.
        if (debug) b.addInterceptor(chain -> {
            Request req = chain.request();
            Log.d(logTag, "--> " + req.method() + " " + req.url());
            long start = System.nanoTime();
            Response res = chain.proceed(req);
            Log.d(logTag, "<-- " + res.code() + " " + res.message() + " " + req.url()
                    + " (" + (System.nanoTime() - start) / 1000000 + "ms)");
            return res;
        });
        return client = b.build();
    }

    public static void cancelSubscription(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }

    public static DownloadRequest downLoad(String url) {
        return new DownloadRequest(url);
    }

    public static final class DownloadRequest {
        private final String url;
        private String savePath, saveName;

        DownloadRequest(String url) {
            this.url = url;
        }

        public DownloadRequest savePath(String path) {
            savePath = path;
            return this;
        }

        public DownloadRequest saveName(String name) {
            saveName = name;
            return this;
        }

        /** Streams the body to savePath/saveName on an io thread; callbacks run on the main thread. */
        public <T> Disposable execute(DownloadProgressCallBack<T> callBack) {
            // savePath and saveName are used exactly as set, so a missing saveName makes new File
            // throw a NullPointerException; RxEasyHttp instead falls back to a default folder and
            // file name when they are unset.
            final File file = new File(savePath, saveName);
            callBack.onStart();
            return Observable.<long[]>create(emitter -> {
                try {
                    HttpUrl target = baseUrl == null ? HttpUrl.get(url) : HttpUrl.get(baseUrl).resolve(url);
                    Call call = getOkHttpClient().newCall(new Request.Builder().url(target).build());
                    emitter.setCancellable(call::cancel);
                    try (Response res = call.execute()) {
                        if (!res.isSuccessful())
                            throw new ApiException(new IOException("HTTP " + res.code() + " " + res.message()), res.code());
                        ResponseBody body = res.body();
                        long total = body.contentLength(), read = 0;
                        file.getParentFile().mkdirs();
                        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) != -1 && !emitter.isDisposed(); ) {
                                out.write(buf, 0, n);
                                read += n;
                                emitter.onNext(new long[]{read, total, 0});
                            }
                        }
                        emitter.onNext(new long[]{read, total, 1});
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    // Errors after a cancel are dropped instead of reaching RxJava's global handler.
                    emitter.tryOnError(e);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(p -> callBack.update(p[0], p[1], p[2] == 1),
                            e -> callBack.onError(e instanceof ApiException ? (ApiException) e : new ApiException(e, -1)),
                            () -> callBack.onComplete(file.getPath()));
        }
    }
}
