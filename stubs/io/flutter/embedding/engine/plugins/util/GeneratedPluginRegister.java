// Stand-in for the Flutter engine's io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister.
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class GeneratedPluginRegister {
    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
        // This stub calls the registrant directly, whereas Flutter finds it by reflection.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }
}
