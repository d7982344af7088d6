// Stand-in for the Flutter engine's io.flutter.FlutterInjector: only the bundle path lookup.
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return loader;
    }

    public static final class FlutterLoader {
        /** Where the Flutter tool puts the Dart bundle inside the APK's assets. */
        public String findAppBundlePath() {
            return "flutter_assets";
        }
    }
}
