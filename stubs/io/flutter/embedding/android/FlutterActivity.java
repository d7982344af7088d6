// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterActivity. It creates the
// engine (provideFlutterEngine, else a new one), hands it to configureFlutterEngine, and tells the
// renderer's display listeners that the UI is shown when it is drawn on a new surface, after each
// onStart, and no longer shown on onStop.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        flutterEngine.getRenderer().displayUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        flutterEngine.getRenderer().hideUi();
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }
}
