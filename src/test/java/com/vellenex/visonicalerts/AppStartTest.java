package com.vellenex.visonicalerts;

import com.vellenex.visonicalerts.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void smoke() {
        Host host = new Host();
        System.out.println(java.util.Arrays.toString(host.app.getExternalMediaDirs()));
        System.out.println(ShadowEnvironment.addExternalDir("media-volume"));
        System.out.println(java.util.Arrays.toString(host.app.getExternalMediaDirs()));
        System.out.println(host.app.getExternalFilesDir(null));
        System.out.println(java.util.Arrays.toString(host.app.getExternalMediaDirs()));
    }
}
