package com.vellenex.visonicalerts.start;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media scanner: each file scanned gets a new media content URI, reported to the
 * callback on the main thread, as Android's scanner answers.
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner {
    private static long lastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            long id = ++lastId;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path,
                        ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)));
            }
        }
    }
}
