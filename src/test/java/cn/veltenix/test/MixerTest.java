package cn.veltenix.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class MixerTest {
    // The electronic click is 2116 frames, 9 blocks; 60 silent blocks follow before the pause.
    private static final int CLICK_FRAMES = 2116;
    private static final int CLICK_WRITTEN = (9 + 60) * 256;

    @Before
    public void clearCapture() {
        CapturingAudioTrack.clear();
    }

    @Test
    public void startPlaysClickThroughTrack() throws Exception {
        NativeAudioMixer mixer = launch();
        short[] out = record(() -> mixer.playMetronomeClick("electronic", true, true));
        assertEquals(CLICK_WRITTEN, out.length);
        assertNotEquals(0, out[100]);
    }

    @Test
    public void playRetriesFailedTrackAndDropsOldestPastTwelveVoices() throws Exception {
        ShadowAudioTrack.setMinBufferSize(-1);
        NativeAudioMixer mixer = launch();
        // Queued while no track can be built: a woodblock due in 1 s, then twelve clicks.
        mixer.playMetronomeClick("woodblock", false, false, 1000);
        for (int i = 0; i < 12; i++) {
            mixer.playMetronomeClick("electronic", false, false);
        }
        assertEquals(0, CapturingAudioTrack.settle().length);
        ShadowAudioTrack.setMinBufferSize(1024);
        // The next click's call builds the track. The twelfth queued click drops the waiting
        // woodblock, so the track pauses after the clicks instead of 1 s on.
        short[] out = record(() -> mixer.playMetronomeClick("electronic", false, false));
        assertTrue(out.length > 0 && out.length < 44100);
        // A failed write ends the render loop, and the next call builds a new track.
        CapturingAudioTrack.failNextWrite = true;
        mixer.playMetronomeClick("electronic", false, false);
        out = record(() -> mixer.playMetronomeClick("electronic", false, false));
        assertEquals(CLICK_WRITTEN, out.length);
    }

    @Test
    public void clickSoundsVolumesAndDelays() throws Exception {
        NativeAudioMixer mixer = launch();
        short[] electronic = record(() -> mixer.playMetronomeClick("electronic", true, false));
        assertArrayEquals(electronic, record(() -> mixer.playMetronomeClick(null, true, false)));
        assertArrayEquals(electronic,
                record(() -> mixer.playMetronomeClick("cowbell", true, false)));
        assertFalse(Arrays.equals(electronic,
                record(() -> mixer.playMetronomeClick("woodblock", true, false))));
        // 100 ms puts 4410 silent frames ahead of the same click, and 5 s is held to 2 s.
        short[] click = Arrays.copyOf(electronic, CLICK_FRAMES);
        for (int delayMs : new int[] {100, 5000}) {
            int frames = Math.min(delayMs, 2000) * 441 / 10;
            short[] delayed =
                    record(() -> mixer.playMetronomeClick("electronic", true, false, delayMs));
            assertArrayEquals(new short[frames], Arrays.copyOf(delayed, frames));
            assertArrayEquals(click, Arrays.copyOfRange(delayed, frames, frames + CLICK_FRAMES));
        }
        // emphasisBoost lifts an accent from 0.64 to 1.18 before the tanh soft clip.
        short[] boosted = record(() -> mixer.playMetronomeClick("electronic", true, true));
        for (int i = 0; i < CLICK_FRAMES; i++) {
            double x = electronic[i] / 32767.0;
            double mix = 0.5 * Math.log((1 + x) / (1 - x)) / 1.05 * 32768 / 0.64 * 1.18;
            assertEquals(Math.tanh(mix / 32768 * 1.05) * 32767, boosted[i], 4);
        }
    }

    @Test
    public void noteReadsNearestSampleAtItsPitch() throws Exception {
        NativeAudioMixer mixer = launch();
        awaitSamples(mixer);
        byte[] wav = Files.readAllBytes(Paths.get(
                "src/main/assets/website/assets/fss-steel-20200521/samples/HV_60.wav"));
        short[] source = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(source);
        // Note 62 reads HV_60.wav 2^(2/12) times as fast, at velocity (clamped to 0.05..1) * 0.78.
        assertNote(source, Math.pow(2, 2 / 12.0), 0.78, record(() -> mixer.playNote(62, 1.4f)));
        assertNote(source, Math.pow(2, 2 / 12.0), 0.05 * 0.78,
                record(() -> mixer.playNote(62, 0f)));
    }

    @Test
    public void noteWithoutSamplesPlaysPluckAtItsPitch() throws Exception {
        NativeAudioMixer mixer = new NativeAudioMixer(contextWith(new AssetManager()));
        short[] out = record(() -> mixer.playNote(62, 1f));
        // Note 62 is 293.66 Hz: 293 rising zero crossings in the first second.
        int rising = 0;
        for (int i = 1; i < 44100; i++) {
            if (out[i - 1] < 0 && out[i] >= 0) {
                rising++;
            }
        }
        assertEquals(293, rising);
    }

    @Test
    public void loaderPicksOneWavPerNoteAndDecodesItsDataChunk() throws Exception {
        AssetManager assets = new AssetManager();
        assets.addAssetPath(Paths.get("target/test-assets.ap_").toAbsolutePath().toString());
        NativeAudioMixer mixer = new NativeAudioMixer(contextWith(assets));
        mixer.start();
        Map<Integer, short[]> samples = awaitSamples(mixer);
        // HV_37 and HV_89 lie outside 38..88, and HV_60 wins over Z_60, listed after it.
        assertEquals(Set.of(60, 70, 80), samples.keySet());
        assertEquals(200, samples.get(60)[0]);
        // HV_70 has an odd-sized, padded LIST chunk before its data, a ramp from -10000.
        for (int i = 0; i < 500; i++) {
            assertEquals(i * 40 - 10000, samples.get(70)[i]);
        }
        // HV_80's 100000 frames of 1000 are cut to 97020, the last 11025 fading toward 0.
        short[] capped = samples.get(80);
        assertEquals(97020, capped.length);
        assertEquals(1000, capped[97020 - 11025]);
        assertEquals(200, capped[97020 - 2205]);
        assertEquals(0, capped[97019]);
    }

    @Test
    public void releaseFreesCachesAndSilencesLaterCalls() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        NativeAudioMixer mixer = controller.get().mixer;
        Map<Integer, short[]> samples = awaitSamples(mixer);
        mixer.setKeepAlive(true);
        controller.destroy();
        assertTrue(samples.isEmpty());
        // record first waits for the streaming render loop to stop.
        short[] out = record(() -> {
            mixer.start();
            mixer.setKeepAlive(true);
            mixer.playNote(60, 1f);
            mixer.playMetronomeClick("jazz", true, true);
        });
        assertEquals(0, out.length);
    }

    @Test
    public void keepAliveStreamsSilenceUntilCleared() throws Exception {
        NativeAudioMixer mixer = launch();
        mixer.setKeepAlive(true);
        Thread.sleep(800);
        mixer.setKeepAlive(false);
        short[] out = CapturingAudioTrack.settle();
        assertTrue(out.length > 0);
        assertArrayEquals(new short[out.length], out);
    }

    private static NativeAudioMixer launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().mixer;
    }

    /** Plays once the render loop has parked, and returns all it writes until it parks again. */
    private static short[] record(Runnable play) throws InterruptedException {
        CapturingAudioTrack.settle();
        CapturingAudioTrack.clear();
        play.run();
        return CapturingAudioTrack.settle();
    }

    /** An application context whose assets are the given ones. */
    private static Context contextWith(AssetManager assets) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, short[]> awaitSamples(NativeAudioMixer mixer) throws Exception {
        Field loaded = NativeAudioMixer.class.getDeclaredField("samplesLoaded");
        loaded.setAccessible(true);
        for (int i = 0; i < 100 && !loaded.getBoolean(mixer); i++) {
            Thread.sleep(50);
        }
        assertTrue(loaded.getBoolean(mixer));
        Field cache = NativeAudioMixer.class.getDeclaredField("sampleCache");
        cache.setAccessible(true);
        return (Map<Integer, short[]>) cache.get(mixer);
    }

    /** The first 4096 frames: source read at rate with linear interpolation, gain, tanh. */
    private static void assertNote(short[] source, double rate, double gain, short[] out) {
        for (int i = 0; i < 4096; i++) {
            double pos = i * rate;
            int idx = (int) pos;
            double mix = (source[idx] + (source[idx + 1] - source[idx]) * (pos - idx)) * gain;
            assertEquals(Math.tanh(mix / 32768 * 1.05) * 32767, out[i], 1.5);
        }
    }
}
