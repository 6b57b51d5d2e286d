package com.allanix.bledim.music;

import android.content.Context;

import java.io.File;

/**
 * Where recordings go: the app's own storage, so no storage permission is needed.
 */
public class StorageUtils {
    private static final String RECORD_FILE = "record.pcm";

    private StorageUtils() {
    }

    /**
     * Path of the recording file: in the cache dir when isTemp, otherwise in the files dir.
     */
    public static String getFileName(Context context, boolean isTemp) {
        File dir = isTemp ? context.getCacheDir() : context.getFilesDir();
        return new File(dir, RECORD_FILE).getAbsolutePath();
    }
}
