/*
 * checkUpdate reads the serverUpdate URL from config.properties, queries it on a worker thread and
 * posts a code to handler: 1 newer, 2 current, 3 failed. Code 1 opens the dialog; accepting starts
 * download on another thread, which posts 4 to launch the installer or 5 on error. versionName,
 * apkUrl and apkFile are written on those worker threads and read in handler or download after the
 * message that follows the write.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server for the newest version, offers it in a dialog, downloads the apk and opens it
 * for installation. Must be created on the main thread with an Activity context.
 */
public class SoftUpdate {
    /**
     * 1 tells the user when the app is already up to date or the check failed, 2 stays quiet.
     */
    public static int showText = 1;
    /**
     * Used for toasts, the dialog and startActivity.
     */
    private Context mContext;
    private String versionName;
    /**
     * Set by the check thread from the reply and read by download.
     */
    private String apkUrl;
    /**
     * Set by download before the transfer and read by case 4.
     */
    private File apkFile;

    public SoftUpdate(Context context) {
        mContext = context;
    }

    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing key gives null, new URL(null) then fails inside loginByGet, and the
                // result is fail, so code 3.
                String url = MyProperUtil.getProperties(mContext, "serverUpdate").getProperty("serverUpdate");
                String[] result = HttpUtils.loginByGet(url, new HashMap<String, String>(), "utf-8", null);
                Message msg = new Message();
                // Starts as 3 and changes only when the reply parses and errno is 0, so every
                // other path reports failure.
                msg.what = 3;
                if (result[0] == "success") {
                    try {
                        // A malformed body or a missing key throws JSONException into the catch,
                        // which leaves what at 3.
                        JSONObject jsonObject = new JSONObject(JsonTools.noBOM(JsonTools.noBOM(result[1])));
                        if (jsonObject.getInt("errno") == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            versionName = data.getString("versionName");
                            apkUrl = data.getString("url");
                            int versionCode = mContext.getPackageManager()
                                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                            // Server 12 against installed 11 gives 1; 11 against 11, or 10 against
                            // 11, gives 2.
                            msg.what = data.getInt("versionCode") > versionCode ? 1 : 2;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * A Handler built with no Looper binds to the creating thread's looper, which is why the
     * constructor must run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A newer version is on the server.
                    showUpdateDialog();
                    break;
                case 2:
                    // showText is static, so setting 2 silences these toasts for every instance;
                    // codes 1, 4 and 5 show regardless.
                    if (showText == 1) {
                        Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    if (showText == 1) {
                        Toast.makeText(mContext, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    // Downloaded: hand the apk to the installer.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".fileprovider" and must match a
                    // FileProvider declared for the app, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri apk = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
                    intent.setDataAndType(apk, "application/vnd.android.package-archive");
                    // READ_URI lets the installer read the content URI; NEW_TASK allows starting
                    // it from a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(intent);
                    break;
                case 5:
                    Toast.makeText(mContext, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        // Shows versionName from the check that posted code 1.
        builder.setMessage("发现新版本 " + versionName + "，是否更新？");
        builder.setIcon(R.mipmap.ces_ico);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext, "正在下载新版本...", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download();
                    }
                }).start();
            }
        });
        // A null listener just dismisses the dialog.
        builder.setNegativeButton("以后再说", null);
        builder.create().show();
    }

    /**
     * Runs on a worker thread. Saves the apk in the app's external files folder (the cache folder
     * when there is none) and posts 4 when done, 5 on failure.
     */
    private void download() {
        Message msg = new Message();
        try {
            File dir = mContext.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable.
            if (dir == null) {
                dir = mContext.getCacheDir();
            }
            // Same name each time, so a new download overwrites the previous apk.
            apkFile = new File(dir, "update.apk");
            HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(HttpUtils.timeOut);
            // The read timeout applies to each read, so a transfer that stalls that long throws
            // and reports 5.
            conn.setReadTimeout(HttpUtils.timeOut);
            // getInputStream throws for an error status such as 404, so a bad apkUrl also ends in
            // 5.
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(apkFile);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            // Set only after the whole body is written and the file closed.
            msg.what = 4;
        } catch (Exception e) {
            e.printStackTrace();
            msg.what = 5;
        }
        // Sent to the main-thread handler, since the toast and the installer launch run there.
        handler.sendMessage(msg);
    }
}
