package com.vellenex.visonicalerts.start;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's media scanner: each existing file scanned gets a new media content URI, a missing one
 * null, reported to the callback on a background thread, as Android's scanner answers.
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner {
    private static final List<Thread> callbacks = new ArrayList<>();
    private static long lastId;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = new File(path).exists()
                    ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++lastId) : null;
            if (callback != null) {
                Thread thread = new Thread(() -> callback.onScanCompleted(path, uri), "media scanner");
                callbacks.add(thread);
                thread.start();
            }
        }
    }

    /** Waits for the callbacks started so far; true when there were any. */
    static boolean awaitCallbacks() {
        boolean any = !callbacks.isEmpty();
        for (Thread thread : callbacks) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        callbacks.clear();
        return any;
    }
}
