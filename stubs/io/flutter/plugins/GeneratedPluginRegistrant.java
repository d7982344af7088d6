// Stand-in for the file the Flutter tool writes: it registers each plugin's native part. No
// plugin's native part is in this tree, so there is nothing to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
