// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterFragmentActivity; it hosts
// the engine the same way as the FlutterActivity stand-in.
package io.flutter.embedding.android;

public class FlutterFragmentActivity extends FlutterActivity {
}
