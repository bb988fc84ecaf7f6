package com.evtevia.epri.iscp.util;

import android.os.Environment;

public class PathUtil {
    /**
     * The external storage path, or "" when no storage is mounted.
     */
    public static String getSdcardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
