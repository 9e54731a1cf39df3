/*
 * Downloads an APK on a new thread into update.apk in the app's external files folder, reporting
 * progress and failure to the caller's Handler. It then moves to the UI thread to start the
 * package installer. installApk also works on its own for an existing file, and each download
 * truncates the previous file.
 */
package com.talvevia.yjtshare.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载并安装APK：进度0到100以msg.what发给handler，下载失败发-1（msg.obj为原因），安装失败发-2
 */
public class UpdateUtil {

    private final Activity activity;

    public UpdateUtil(Activity activity, boolean showDialog) {
        this.activity = activity;
    }

    public void downloadApk(final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(activity.getExternalFilesDir(null), "update.apk");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 goes to the failure path before the file is
                    // opened.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + conn.getResponseCode());
                    }
                    // When the length is unknown it is -1, so only 0 and the closing 100 are sent.
                    long total = conn.getContentLength();
                    long done = 0;
                    int progress = 0;
                    handler.sendEmptyMessage(0);
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress is sent only when the whole percent rises, and it is computed
                        // in long to avoid overflow. Example: with total 20000, a first read of
                        // 8192 gives 819200 / 20000 = 40.
                        if (total > 0 && done * 100 / total > progress) {
                            progress = (int) (done * 100 / total);
                            handler.sendEmptyMessage(progress);
                        }
                    }
                    out.close();
                    in.close();
                    // Needed when the length was unknown or the body ended short of it; a complete
                    // download of known length has already sent 100.
                    if (progress < 100) {
                        handler.sendEmptyMessage(100);
                    }
                } catch (Exception e) {
                    handler.obtainMessage(-1, "下载失败：" + e.getMessage()).sendToTarget();
                    // Returning here skips installation after any connection or I/O failure.
                    return;
                }
                final String path = file.getAbsolutePath();
                // installApk runs on the UI thread, not on the download thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installApk(path, handler);
                    }
                });
            }
        }).start();
    }

    public void installApk(String path, Handler handler) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".myprovider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } catch (IllegalArgumentException e) {
            intent = null;
        }
        // -2 covers a missing file, a path the provider rejects, and no app able to handle the
        // install intent.
        if (!file.isFile() || intent == null || intent.resolveActivity(activity.getPackageManager()) == null) {
            handler.sendEmptyMessage(-2);
            return;
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
