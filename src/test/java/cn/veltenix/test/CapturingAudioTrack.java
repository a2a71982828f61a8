package cn.veltenix.test;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test-only shadow: keeps the first 10 s of what the mixer writes, since Robolectric's own
 * AudioTrack drops it, and counts every write so a test can see when the render loop parks.
 * failNextWrite makes the next write return an error instead.
 */
@Implements(AudioTrack.class)
public class CapturingAudioTrack extends ShadowAudioTrack {
    private static final short[] captured = new short[441000];
    private static int length;
    private static long writes;
    static volatile boolean failNextWrite;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        if (failNextWrite) {
            failNextWrite = false;
            return AudioTrack.ERROR_DEAD_OBJECT;
        }
        synchronized (captured) {
            int kept = Math.min(sizeInShorts, captured.length - length);
            System.arraycopy(audioData, offsetInShorts, captured, length, kept);
            length += kept;
            writes++;
        }
        return sizeInShorts;
    }

    static void clear() {
        synchronized (captured) {
            length = 0;
            writes = 0;
        }
    }

    /** Waits until no write has come for 200 ms, at most 10 s, and returns what was kept. */
    static short[] settle() throws InterruptedException {
        long seen = -1;
        for (int i = 0; i < 100; i++) {
            synchronized (captured) {
                if (writes == seen) {
                    return java.util.Arrays.copyOf(captured, length);
                }
                seen = writes;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the track never stopped being written");
    }
}
