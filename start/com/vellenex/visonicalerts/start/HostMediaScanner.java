package com.vellenex.visonicalerts.start;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The host's media scanner: each existing file scanned gets a new media content URI, a missing one
 * null, reported to the callback on the main thread, as Android's scanner answers.
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner {
    private static long lastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = new File(path).exists()
                    ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++lastId) : null;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }
}
