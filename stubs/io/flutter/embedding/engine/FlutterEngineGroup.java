// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngineGroup.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {
    public FlutterEngineGroup(Context context) {
    }

    /**
     * This stub ignores the entrypoint, whereas Flutter runs it.
     */
    public FlutterEngine createAndRunEngine(Context context, DartExecutor.DartEntrypoint entrypoint) {
        return new FlutterEngine(context);
    }
}
