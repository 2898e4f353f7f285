/*
 * Reads the external storage root; callers must handle the null case before building paths.
 */
package com.talletra;

import android.os.Environment;

final class StoragePath {

	/**
	 * SD 卡根目录，未挂载时返回 null
	 */
	static String getStoragePath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}
}
