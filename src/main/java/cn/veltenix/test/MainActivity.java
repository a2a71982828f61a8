package cn.veltenix.test;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: creates the mixer with this Context and starts it, so the loader, track and
 * render thread run from launch. Destroying the activity releases the mixer for good.
 */
public final class MainActivity extends Activity {
    NativeAudioMixer mixer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixer = new NativeAudioMixer(this);
        mixer.start();
    }

    @Override
    protected void onDestroy() {
        mixer.release();
        super.onDestroy();
    }
}
