/*
 * Ensures that, when external storage is mounted, amapsdk/offlineMap exists under its root, making
 * each missing level, and returns that path with a trailing slash, otherwise an empty string.
 */
package com.torlarel.www.ceslogistics.AmapUtil;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OffLineMapUtils {
	/**
	 * 获得离线地图存储路径
	 */
	public static String getSdCacheDir(Context context) {
		File cacheDir = null;
		String patch = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdcardDir, "amapsdk");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			File minimapDir = new File(cacheDir, "offlineMap");
			if (!minimapDir.exists()) {
				minimapDir.mkdir();
			}
			patch = minimapDir.toString() + "/";
		}
		return patch;
	}
}
