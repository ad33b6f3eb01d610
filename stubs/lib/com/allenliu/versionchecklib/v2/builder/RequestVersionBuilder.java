/*
 * Stand-in for the AllenVersionChecker update-check library, written from the app's calls only:
 * requests the version URL, hands the reply to the listener on the main thread, shows the
 * returned UIData as an update dialog and, on confirm, downloads the file into the app's
 * external files dir.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestVersionBuilder {

    private static final String TAG = "VersionChecker";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String requestUrl;
    private RequestVersionListener listener;

    public RequestVersionBuilder setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    /**
     * Returns this same builder, whereas the library's request returns a separate DownloadBuilder,
     * which carries executeMission and the download settings.
     */
    public RequestVersionBuilder request(RequestVersionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sends the request; the listener and the dialog run on the main thread.
     */
    public void executeMission(final Context context) {
        Request request;
        try {
            request = new Request.Builder().url(requestUrl).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            fail("bad request url: " + requestUrl);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body;
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        fail("HTTP " + response.code());
                        return;
                    }
                    body = responseBody == null ? "" : responseBody.string();
                }
                mainHandler.post(() -> {
                    UIData uiData = listener.onRequestVersionSuccess(body);
                    if (uiData != null) {
                        showDialog(context, uiData);
                    }
                });
            }
        });
    }

    private void fail(final String message) {
        Log.w(TAG, "version request failed: " + message);
        mainHandler.post(() -> listener.onRequestVersionFailure(message));
    }

    private void showDialog(final Context context, final UIData uiData) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(uiData.getTitle())
                .setMessage(uiData.getContent())
                .setCancelable(true)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(context.getApplicationContext(), uiData.getDownloadUrl());
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * Downloads the new version into the app's external files dir (Download).
     */
    private void download(final Context context, String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            Toast.makeText(context, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String segment = httpUrl.pathSegments().get(httpUrl.pathSize() - 1);
        final File target = new File(dir, segment.isEmpty() ? "update.apk" : segment);
        Toast.makeText(context, "开始下载新版本", Toast.LENGTH_SHORT).show();
        CLIENT.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadDone(context, null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        downloadDone(context, null, "HTTP " + response.code());
                        return;
                    }
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // The finished file is only saved and announced in a toast, whereas the
                    // library's download also shows a progress notification and by default opens
                    // the package installer on the downloaded APK.
                    downloadDone(context, target, null);
                } catch (IOException e) {
                    target.delete();
                    downloadDone(context, null, e.toString());
                }
            }
        });
    }

    private void downloadDone(final Context context, final File file, final String error) {
        if (file == null) {
            Log.w(TAG, "download failed: " + error);
        } else {
            Log.i(TAG, "downloaded " + file.getAbsolutePath());
        }
        mainHandler.post(() -> Toast.makeText(context,
                file == null ? "下载失败" : "下载完成：" + file.getAbsolutePath(),
                Toast.LENGTH_LONG).show());
    }
}
