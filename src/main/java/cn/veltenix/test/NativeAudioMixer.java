/*
 * Mixes notes and metronome clicks into one mono 16-bit stream at 44.1 kHz and plays it through a
 * single streaming AudioTrack. Callers on any thread post PlayCommands to a queue, and one render
 * thread owns the list of active voices. Per 256-frame block, that thread turns commands into
 * voices, mixes the voices with interpolated resampling, soft-clips the sum with tanh and writes
 * it. Notes use WAV samples that a loader thread decodes from assets, picking the nearest pitch
 * and resampling it, and fall back to a synthesized pluck until one exists. start() is called
 * lazily by the play methods, and release() is final.
 */
package cn.veltenix.test;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Polyphonic sample mixer backed by a single long-lived low-latency AudioTrack.
 * All notes are mixed in-process and written as one PCM stream.
 */
final class NativeAudioMixer {

    /**
     * Asset folder read by preloadSamples. The two characters before each file's extension are
     * parsed as the MIDI note its sample is stored under.
     */
    private static final String STEEL_DIR = "website/assets/fss-steel-20200521/samples";
    private static final int SAMPLE_RATE = 44100;
    private static final int FRAME_SIZE = 256; // ~5.8 ms per render block
    private static final int MAX_VOICES = 12; // hard polyphony cap
    /**
     * Also bounds how many bytes loadWavPcm16Mono reads: 97020 * 2 + 4096 = 198136.
     */
    private static final int MAX_SAMPLE_FRAMES = 97020; // ~2.2 s cap per sample in memory
    private static final int FADE_OUT_FRAMES = 11025; // 250 ms fade at the tail
    private final Context appContext;
    /**
     * Guards start and release so the track, render thread and loader are each created or torn
     * down once. The volatile flags let other threads read state without it.
     */
    private final Object lock = new Object();
    /**
     * Decoded samples keyed by MIDI note. The loader thread writes it while the render thread
     * reads it, so a lookup during loading may see only part of the set.
     */
    private final ConcurrentHashMap<Integer, short[]> sampleCache = new ConcurrentHashMap<>();
    /**
     * Synthesized plucks, filled lazily on the render thread, one per exact MIDI note requested.
     */
    private final ConcurrentHashMap<Integer, short[]> fallbackCache = new ConcurrentHashMap<>();
    /**
     * Built once in the constructor and only read afterwards. Keys are the sound name plus ":1"
     * for accents or ":0" otherwise.
     */
    private final Map<String, short[]> clickBuffers;
    /**
     * Any thread may offer commands, but only the render thread takes them, so the voice list it
     * builds needs no locking.
     */
    private final LinkedBlockingQueue<PlayCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Set true even when listing or decoding fails, so it means the loader finished, not that
     * samples exist.
     */
    private volatile boolean samplesLoaded = false;
    private volatile boolean isRunning = false;
    /**
     * Once set it never clears, so start and every play method return at once afterwards.
     */
    private volatile boolean isReleased = false;
    // When true the render loop keeps writing silence instead of pausing the track when idle.
    private volatile boolean keepAlive = false;
    private Thread renderThread;
    private Thread loaderThread;
    private AudioTrack audioTrack;

    /**
     * Click buffers are synthesized here, on the caller's thread, so clicks never wait on the
     * loader. No audio resource exists until start.
     */
    NativeAudioMixer(Context context) {
        this.appContext = context.getApplicationContext();
        this.clickBuffers = buildClickBuffers();
    }

    /**
     * Does nothing once released or while already running. The play methods call it lazily, so an
     * explicit call only warms the track up early.
     */
    void start() {
        synchronized (lock) {
            if (isReleased || isRunning) {
                return;
            }
            isRunning = true;

            // Sample preloading runs off the critical path — fallback synthesis keeps
            // notes sounding immediately while real sampled strings load in background.
            if (!samplesLoaded && loaderThread == null) {
                loaderThread = new Thread(this::preloadSamples, "NativeAudioLoader");
                loaderThread.setDaemon(true);
                loaderThread.start();
            }

            AudioTrack track = createAudioTrack();
            audioTrack = track;
            // On failure isRunning returns to false so the next play call retries building a
            // track. A loader already started keeps running.
            if (track == null) {
                isRunning = false;
                return;
            }

            // The thread captures the local track rather than reading the field, so release can
            // null the field without affecting the running loop.
            renderThread = new Thread(() -> {
                try {
                    // The system may refuse the priority change, and the loop then still runs at
                    // normal priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Throwable ignored) {
                }
                runRenderLoop(track);
                // The loop also ends when the track fails. Unless release has taken the track,
                // it is freed and isRunning cleared, so the next play call builds a new one.
                synchronized (lock) {
                    if (audioTrack != track) {
                        return;
                    }
                    audioTrack = null;
                    isRunning = false;
                }
                track.release();
            }, "NativeAudioMixerThread");
            renderThread.setDaemon(true);
            renderThread.start();
        }
    }

    /**
     * The render thread reads the flag at every idle block, so clearing it lets the track pause
     * after the usual idle count. Setting it also starts the mixer so silence streams at once.
     */
    void setKeepAlive(boolean enabled) {
        keepAlive = enabled;
        if (enabled && !isReleased && !isRunning) {
            start();
        }
    }

    void playNote(int midi, float velocity) {
        if (isReleased) {
            return;
        }
        if (!isRunning) {
            start();
        }
        // Clamped to 0.05..1.0, so 0 becomes 0.05 and 1.4 becomes 1.0 before the per-voice gain
        // factor is applied.
        float vel = Math.max(0.05f, Math.min(1.0f, velocity));
        commandQueue.offer(new PlayCommand(midi, vel, null, 0));
    }

    void playMetronomeClick(String sound, boolean accent, boolean emphasisBoost) {
        playMetronomeClick(sound, accent, emphasisBoost, 0);
    }

    void playMetronomeClick(String sound, boolean accent, boolean emphasisBoost, int delayMs) {
        if (isReleased) {
            return;
        }
        if (!isRunning) {
            start();
        }
        // A null sound and any unknown name both fall back to the "electronic" buffers with the
        // same accent flag.
        String soundKey = sound == null ? "electronic" : sound;
        String clickKey = soundKey + ":" + (accent ? "1" : "0");
        short[] buffer = clickBuffers.get(clickKey);
        if (buffer == null) {
            buffer = clickBuffers.get("electronic:" + (accent ? "1" : "0"));
        }
        if (buffer == null || buffer.length < 2) {
            return;
        }
        // Accent changes volume only with emphasisBoost (1.18 versus 0.90). Without it both use
        // 0.64, though the accent buffer itself still differs.
        float volume = emphasisBoost
                ? (accent ? 1.18f : 0.90f)
                : 0.64f;
        int clampedDelayMs = Math.max(0, Math.min(2000, delayMs));
        // 44.1 frames per ms, so 100 ms gives 4410 frames and the 2000 ms cap gives 88200. The
        // render loop counts these down before the click starts.
        int delayFrames = (int) Math.round(clampedDelayMs * (SAMPLE_RATE / 1000.0));
        // midi is ignored because a buffer is attached, and the volume travels in the velocity
        // field and becomes the voice gain unchanged.
        commandQueue.offer(new PlayCommand(0, volume, buffer, delayFrames));
    }

    /**
     * Fields are detached under the lock, and the slow teardown runs outside it so threads calling
     * start are not held up.
     */
    void release() {
        Thread thread;
        AudioTrack track;
        synchronized (lock) {
            if (isReleased) {
                return;
            }
            isReleased = true;
            isRunning = false;
            thread = renderThread;
            renderThread = null;
            track = audioTrack;
            audioTrack = null;
        }
        // Dropping pending commands keeps the loop from starting new voices while it winds down.
        commandQueue.clear();
        if (thread != null) {
            // The interrupt wakes the loop from its 300 ms poll, where it returns. A loop inside
            // write exits when it next tests isRunning. join waits at most 350 ms, so release
            // never blocks longer on the audio thread.
            thread.interrupt();
            try {
                thread.join(350);
            } catch (InterruptedException ignored) {
            }
        }
        if (track != null) {
            // Each teardown step may throw depending on the track's state, so the calls are
            // wrapped and release still runs.
            try {
                track.pause();
                track.flush();
                track.stop();
            } catch (Throwable ignored) {
            }
            try {
                track.release();
            } catch (Throwable ignored) {
            }
        }
        // Frees sample memory. The loader stops between files once it sees isReleased.
        sampleCache.clear();
        fallbackCache.clear();
    }

    /**
     * Returns null when no track can be built, and start treats that as failure.
     */
    private AudioTrack createAudioTrack() {
        int minBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports errors as negative values, so a non-positive result means this
        // format cannot be played.
        if (minBuffer <= 0) {
            return null;
        }
        // Floor the buffer at FRAME_SIZE * 2 * 4 bytes (~23 ms of mono 16-bit audio).
        int targetBuffer = Math.max(minBuffer, FRAME_SIZE * 2 * 4);
        try {
            return new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(targetBuffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Alternates between parked, where it waits on the queue with the track paused, and active,
     * where it writes one block per pass. With keepAlive set it leaves the parked state without a
     * command, so silence streams at once. Blocking writes pace the loop to the output rate. The
     * voice list and both buffers belong to this thread alone.
     */
    private void runRenderLoop(AudioTrack track) {
        List<ActiveVoice> voices = new ArrayList<>(MAX_VOICES);
        float[] mixBuffer = new float[FRAME_SIZE];
        short[] pcmBuffer = new short[FRAME_SIZE];
        boolean playActive = false;
        int idleBlocks = 0;

        while (isRunning) {
            if (!playActive && voices.isEmpty()) {
                PlayCommand command;
                try {
                    // A timed poll rather than take, so isRunning and keepAlive are rechecked at
                    // least every 300 ms. keepAlive skips the wait.
                    command = keepAlive
                            ? commandQueue.poll()
                            : commandQueue.poll(300, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (command != null) {
                    addVoice(command, voices);
                } else if (!keepAlive) {
                    continue; // keep the track parked; no busy loop
                }
                // Draining right after the first command lets notes offered together start in the
                // same block.
                drainCommands(voices);
                try {
                    // play() runs only on the move to active, so the paused track resumes just
                    // when there is sound to write. If it throws, the thread ends.
                    track.play();
                    playActive = true;
                    idleBlocks = 0;
                } catch (IllegalStateException e) {
                    return;
                }
            } else {
                drainCommands(voices);
            }

            if (voices.isEmpty()) {
                if (!keepAlive) {
                    idleBlocks++;
                    if (idleBlocks > 60) {
                        // ~350 ms idle: pause the track until the next command.
                        try {
                            track.pause();
                            track.flush();
                        } catch (IllegalStateException ignored) {
                        }
                        // The continue skips the write, so the loop goes back to the parked wait.
                        playActive = false;
                        idleBlocks = 0;
                        continue;
                    }
                } else {
                    idleBlocks = 0; // keepAlive: keep streaming silence
                }
                // A zero block is still written so the track keeps streaming while idle time
                // counts up or keepAlive holds it open.
                for (int c = 0; c < FRAME_SIZE; c++) {
                    pcmBuffer[c] = 0;
                }
            } else {
                idleBlocks = 0;
                for (int i = 0; i < FRAME_SIZE; i++) {
                    mixBuffer[i] = 0f;
                }
                // Local copies of position and delay advance per frame and are stored back on the
                // voice after the block.
                Iterator<ActiveVoice> iterator = voices.iterator();
                while (iterator.hasNext()) {
                    ActiveVoice voice = iterator.next();
                    short[] buf = voice.buffer;
                    int lastIndex = buf.length - 1;
                    double pos = voice.position;
                    double rate = voice.rate;
                    float gain = voice.gain;
                    int delay = voice.delayFrames;
                    for (int i = 0; i < FRAME_SIZE; i++) {
                        // A pending delay uses up frames from the front of each block. A
                        // 4410-frame delay silences 17 full blocks (4352 frames) and then the
                        // first 58 frames of the next.
                        if (delay > 0) {
                            delay--;
                            continue;
                        }
                        int idx = (int) pos;
                        // Reading stops at the last sample because interpolation needs idx + 1.
                        if (idx >= lastIndex) {
                            pos = lastIndex;
                            break;
                        }
                        // Linear interpolation: at pos 10.25 the output is s10 + 0.25 * (s11 -
                        // s10). A rate above 1 advances pos faster and raises the pitch.
                        float frac = (float) (pos - idx);
                        float s1 = buf[idx];
                        float s2 = buf[idx + 1];
                        mixBuffer[i] += (s1 + (s2 - s1) * frac) * gain;
                        pos += rate;
                    }
                    voice.delayFrames = delay;
                    voice.position = pos;
                    // A voice still waiting out its delay is kept even though pos is 0. It is
                    // removed only after reaching the end of its buffer.
                    if (delay <= 0 && ((int) pos) >= lastIndex) {
                        iterator.remove();
                    }
                }
                for (int i = 0; i < FRAME_SIZE; i++) {
                    // Scales to about ±1 with 5% drive and passes it through tanh, so summed
                    // voices compress smoothly instead of wrapping. A mix of 32768 becomes
                    // tanh(1.05) ≈ 0.78, written as about 25600.
                    double sample = mixBuffer[i] / 32768.0 * 1.05;
                    double soft = Math.tanh(sample);
                    int value = (int) Math.round(soft * 32767.0);
                    if (value > Short.MAX_VALUE) {
                        value = Short.MAX_VALUE;
                    } else if (value < Short.MIN_VALUE) {
                        value = Short.MIN_VALUE;
                    }
                    pcmBuffer[i] = (short) value;
                }
            }

            try {
                // WRITE_BLOCKING waits until the whole block is accepted, which paces the loop. A
                // negative return is an error code and ends the loop.
                int written = track.write(pcmBuffer, 0, FRAME_SIZE, AudioTrack.WRITE_BLOCKING);
                if (written < 0) {
                    break;
                }
            } catch (IllegalStateException e) {
                break;
            }
        }
    }

    /**
     * Non-blocking: it takes everything queued right now, so one block can start many voices.
     */
    private void drainCommands(List<ActiveVoice> voices) {
        while (true) {
            PlayCommand command = commandQueue.poll();
            if (command == null) {
                return;
            }
            addVoice(command, voices);
        }
    }

    /**
     * Clicks play at rate 1.0 with the command velocity as gain, while notes go through the sample
     * lookup.
     */
    private void addVoice(PlayCommand command, List<ActiveVoice> voices) {
        ActiveVoice voice;
        if (command.customBuffer != null && command.customBuffer.length > 1) {
            voice = new ActiveVoice(command.customBuffer, 1.0, command.velocity, command.delayFrames);
        } else {
            voice = createNoteVoice(command.midi, command.velocity);
        }
        // At the cap, the voice at index 0, the one added earliest, is dropped mid-sound to make
        // room.
        if (voices.size() >= MAX_VOICES) {
            voices.remove(0);
        }
        voices.add(voice);
    }

    /**
     * Picks the loaded sample whose key is nearest to midi. Ties keep whichever key comes first in
     * the map's iteration order. With no sample loaded, a synthesized pluck is used instead.
     */
    private ActiveVoice createNoteVoice(int midi, float velocity) {
        if (!sampleCache.isEmpty()) {
            int nearestMidi = midi;
            int minDist = Integer.MAX_VALUE;
            for (Integer key : sampleCache.keySet()) {
                int dist = Math.abs(key - midi);
                if (dist < minDist) {
                    minDist = dist;
                    nearestMidi = key;
                }
            }
            short[] buffer = sampleCache.get(nearestMidi);
            if (buffer != null && buffer.length > 1) {
                // Rate is 2^(semitones/12). Note 62 played from a sample stored at 60 gives
                // 2^(2/12) ≈ 1.1225, so the sample is read faster and ends sooner.
                double rate = Math.pow(2.0, (midi - nearestMidi) / 12.0);
                float gain = velocity * 0.78f;
                return new ActiveVoice(buffer, rate, gain, 0);
            }
        }
        // Each note is synthesized on first use, on the render thread, and later plays reuse the
        // cached buffer.
        short[] fallback = fallbackCache.computeIfAbsent(midi, NativeAudioMixer::synthesizePluck);
        float gain = velocity * 0.72f;
        return new ActiveVoice(fallback, 1.0, gain, 0);
    }

    /**
     * Runs on the loader thread. It first chooses one file per note, then decodes the files one by
     * one, so notes can use each sample as soon as it lands.
     */
    private void preloadSamples() {
        try {
            AssetManager am = appContext.getAssets();
            String[] listed = am.list(STEEL_DIR);
            if (listed == null || listed.length == 0) {
                samplesLoaded = true;
                return;
            }

            Map<Integer, String> preferredMap = new HashMap<>();
            for (String listedFile : listed) {
                if (!listedFile.endsWith(".wav") && !listedFile.endsWith(".WAV")) {
                    continue;
                }
                int dot = listedFile.lastIndexOf('.');
                // The name needs two characters before the dot; a name ending in "60.wav" maps to
                // note 60.
                if (dot < 2) {
                    continue;
                }
                try {
                    int midi = Integer.parseInt(listedFile.substring(dot - 2, dot));
                    // Notes outside 38..88 inclusive are skipped.
                    if (midi < 38 || midi > 88) {
                        continue;
                    }
                    String existing = preferredMap.get(midi);
                    // A name starting with "HV_" replaces any file already chosen for that note;
                    // otherwise the first one listed wins. Among several "HV_" files, the last
                    // listed wins.
                    if (existing == null || listedFile.startsWith("HV_")) {
                        preferredMap.put(midi, listedFile);
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            for (Map.Entry<Integer, String> entry : preferredMap.entrySet()) {
                // Checked before each file, so release stops further decoding, though a file
                // already being decoded finishes.
                if (isReleased) {
                    break;
                }
                String assetPath = STEEL_DIR + "/" + entry.getValue();
                short[] sampleData = loadWavPcm16Mono(am, assetPath);
                if (sampleData != null && sampleData.length > 1) {
                    sampleCache.put(entry.getKey(), sampleData);
                }
            }
            samplesLoaded = true;
        } catch (Throwable ignored) {
            samplesLoaded = true;
        }
    }

    /**
     * Parses RIFF/WAVE layout, finds the "data" chunk and returns it as 16-bit little-endian
     * samples, capped at MAX_SAMPLE_FRAMES with a faded tail. The format chunk is not checked.
     * Returns null on any failure or when fewer than 2 samples remain.
     */
    private static short[] loadWavPcm16Mono(AssetManager am, String assetPath) {
        try {
            try (InputStream is = am.open(assetPath)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 1024);
                byte[] chunk = new byte[16384];
                int n;
                int totalRead = 0;
                while ((n = is.read(chunk)) != -1) {
                    baos.write(chunk, 0, n);
                    totalRead += n;
                    // Stops after 198136 bytes, enough for a full-length sample plus header
                    // chunks. Longer files are truncated.
                    if (totalRead >= MAX_SAMPLE_FRAMES * 2 + 4096) {
                        break;
                    }
                }
                byte[] wav = baos.toByteArray();
                if (wav.length < 44) {
                    return null;
                }
                // These defaults assume the canonical 44-byte header and are used if no "data"
                // chunk is found.
                int dataOffset = 44;
                int dataLength = wav.length - dataOffset;
                // The walk starts at byte 12, past the RIFF tag, size and WAVE tag. Each chunk has
                // a 4-byte id and a 4-byte little-endian size.
                int ptr = 12;
                while (ptr + 8 <= wav.length) {
                    boolean isData = wav[ptr] == 'd' && wav[ptr + 1] == 'a'
                            && wav[ptr + 2] == 't' && wav[ptr + 3] == 'a';
                    int chunkSize = (wav[ptr + 4] & 0xFF)
                            | ((wav[ptr + 5] & 0xFF) << 8)
                            | ((wav[ptr + 6] & 0xFF) << 16)
                            | ((wav[ptr + 7] & 0xFF) << 24);
                    if (isData) {
                        dataOffset = ptr + 8;
                        // Length is clamped to the bytes actually read, so a truncated read or
                        // oversized header value cannot index past wav.
                        dataLength = Math.min(Math.max(0, chunkSize), wav.length - dataOffset);
                        break;
                    }
                    ptr += 8 + Math.max(0, chunkSize);
                    // RIFF pads odd-sized chunks with one byte, so the next header starts one byte
                    // further on.
                    if ((chunkSize & 1) == 1) {
                        ptr += 1;
                    }
                }

                int sampleCount = Math.min(dataLength / 2, MAX_SAMPLE_FRAMES);
                if (sampleCount < 2) {
                    return null;
                }
                short[] out = new short[sampleCount];
                int fadeStart = Math.max(0, sampleCount - FADE_OUT_FRAMES);
                for (int i = 0; i < sampleCount; i++) {
                    int pos = dataOffset + i * 2;
                    // The low byte is masked and the high byte is left signed, so the pair forms a
                    // signed value. Bytes 0x00 and 0xFF give -256.
                    int sample = (wav[pos] & 0xFF) | (wav[pos + 1] << 8);
                    if (i >= fadeStart) {
                        // Gain falls linearly from 1.0 at fadeStart to 1/11025 at the last frame.
                        // A sample shorter than FADE_OUT_FRAMES fades over its whole length,
                        // starting below 1.
                        float gain = (sampleCount - i) / (float) FADE_OUT_FRAMES;
                        sample = Math.round(sample * gain);
                    }
                    out[i] = (short) sample;
                }
                return out;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Note 69 maps to 440 Hz, with each semitone a factor of 2^(1/12). Partials at 1, 2 and 3
     * times the frequency (weights 1, 0.35, 0.15) decay as e^(-3.6t) over 61740 frames, ending
     * near 0.0065. The peak stays under 1.5 * 14000 = 21000.
     */
    private static short[] synthesizePluck(int midi) {
        double freq = 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
        int frames = (int) (SAMPLE_RATE * 1.4);
        short[] buffer = new short[frames];
        for (int i = 0; i < frames; i++) {
            double t = i / (double) SAMPLE_RATE;
            double env = Math.exp(-t * 3.6);
            double wave = Math.sin(2.0 * Math.PI * freq * t)
                    + 0.35 * Math.sin(4.0 * Math.PI * freq * t)
                    + 0.15 * Math.sin(6.0 * Math.PI * freq * t);
            double sample = wave * env * 14000.0;
            buffer[i] = (short) Math.max(-32767L, Math.min(32767L, Math.round(sample)));
        }
        return buffer;
    }

    /**
     * Each sound has an accent (":1") and a normal (":0") buffer, differing in pitch or, for jazz
     * and muyu, in the whole synthesis.
     */
    private static Map<String, short[]> buildClickBuffers() {
        Map<String, short[]> out = new HashMap<>();
        out.put("electronic:1", synthSineClick(1400, 0.048));
        out.put("electronic:0", synthSineClick(1000, 0.048));
        out.put("electronic2:1", synthSquareClick(920, 0.052));
        out.put("electronic2:0", synthSquareClick(720, 0.052));
        out.put("woodblock:1", synthWoodClick(1180, 0.072));
        out.put("woodblock:0", synthWoodClick(910, 0.072));
        out.put("jazz:1", synthJazzClick(true));
        out.put("jazz:0", synthJazzClick(false));
        out.put("muyu:1", synthMuyuClick(true));
        out.put("muyu:0", synthMuyuClick(false));
        return out;
    }

    /**
     * 0.048 s gives 2116 frames. The decay time constant is 36% of duration (17.3 ms), and a
     * 20-frame linear ramp keeps the first frames from jumping straight to full amplitude.
     */
    private static short[] synthSineClick(double freq, double duration) {
        int frames = (int) (SAMPLE_RATE * duration);
        short[] buffer = new short[frames];
        for (int i = 0; i < frames; i++) {
            double t = i / (double) SAMPLE_RATE;
            double decay = Math.exp(-t / (0.36 * duration));
            double wave = Math.sin(2.0 * Math.PI * freq * t) + 0.16 * Math.sin(4.0 * Math.PI * freq * t);
            double fade = i < 20 ? i / 20.0 : 1.0;
            double sample = wave * decay * fade * 29500.0;
            buffer[i] = (short) Math.max(-32767L, Math.min(32767L, Math.round(sample)));
        }
        return buffer;
    }

    /**
     * Same envelope and ramp as synthSineClick, but the wave is the sign of a sine, a square wave
     * at freq, scaled to 25500.
     */
    private static short[] synthSquareClick(double freq, double duration) {
        int frames = (int) (SAMPLE_RATE * duration);
        short[] buffer = new short[frames];
        for (int i = 0; i < frames; i++) {
            double t = i / (double) SAMPLE_RATE;
            double decay = Math.exp(-t / (0.36 * duration));
            double wave = Math.sin(2.0 * Math.PI * freq * t) >= 0 ? 1.0 : -1.0;
            double fade = i < 20 ? i / 20.0 : 1.0;
            double sample = wave * decay * fade * 25500.0;
            buffer[i] = (short) Math.max(-32767L, Math.min(32767L, Math.round(sample)));
        }
        return buffer;
    }

    /**
     * Pitch starts at baseFreq and glides toward 86% of it with an 8 ms constant. Because
     * frequency changes every frame, phases are accumulated rather than computed from t, which
     * keeps each waveform continuous.
     */
    private static short[] synthWoodClick(double baseFreq, double duration) {
        int frames = (int) (SAMPLE_RATE * duration);
        short[] buffer = new short[frames];
        double p1 = 0;
        double p2 = 0;
        double p3 = 0;
        for (int i = 0; i < frames; i++) {
            double t = i / (double) SAMPLE_RATE;
            double env = 0.14 * Math.exp(-t / 0.008) + 0.86;
            double freq = baseFreq * env;
            p1 += 2.0 * Math.PI * freq / SAMPLE_RATE;
            p2 += 2.0 * Math.PI * (freq * 1.58) / SAMPLE_RATE;
            p3 += 2.0 * Math.PI * (freq * 0.52) / SAMPLE_RATE;
            // Negative fraction of the click already played, drives the decay envelopes.
            double progress = -(i / (double) frames);
            // At the last frame progress is near -1, so this partial has fallen to about e^-4.2 ≈
            // 0.015.
            double main = Math.sin(p1) * Math.exp(4.2 * progress) * 0.68;
            double overtone = Math.sin(p2) * Math.exp(7.5 * progress) * 0.32;
            double sub = Math.sin(p3) * Math.exp(5.0 * progress) * 0.30;
            double mix = main + overtone + sub;
            double fade = i < 16 ? i / 16.0 : 1.0;
            double sample = mix * fade * 31000.0;
            buffer[i] = (short) Math.max(-32767L, Math.min(32767L, Math.round(sample)));
        }
        return buffer;
    }

    /**
     * Fixed seeds make the noise identical on every call. White noise is high-passed by a one-pole
     * differencing filter (0.72), then smoothed by a one-pole low-pass (0.38) before it is mixed
     * under the tone.
     */
    private static short[] synthJazzClick(boolean accent) {
        double duration = accent ? 0.145 : 0.115;
        int frames = (int) (SAMPLE_RATE * duration);
        short[] out = new short[frames];
        Random random = new Random(accent ? 1337L : 7331L);
        double p1 = 0;
        double p2 = 0;
        double noiseHp = 0;
        double noiseLp = 0;
        double lastNoise = 0;
        for (int i = 0; i < frames; i++) {
            double t = i / (double) SAMPLE_RATE;
            double noiseWhite = random.nextDouble() * 2.0 - 1.0;
            noiseHp = 0.72 * (noiseHp + noiseWhite - lastNoise);
            lastNoise = noiseWhite;
            noiseLp += 0.38 * (noiseHp - noiseLp);
            double sample;
            if (accent) {
                // The accent pitch falls from 168 Hz toward 52 Hz with an 18 ms constant, under a
                // very short noise burst.
                double fundamental = 52.0 + 116.0 * Math.exp(-t / 0.018);
                p1 += 2.0 * Math.PI * fundamental / SAMPLE_RATE;
                sample = Math.sin(p1) * Math.exp(-t / 0.052) * 0.92
                        + Math.sin(2.0 * p1) * Math.exp(-t / 0.014) * 0.28
                        + noiseLp * Math.exp(-t / 0.006) * 0.55;
            } else {
                // The normal body falls from 225 Hz toward 142 Hz, adds a partial at 1.62 times
                // it, and keeps noise that decays more slowly.
                double body = 142.0 + 83.0 * Math.exp(-t / 0.014);
                p1 += 2.0 * Math.PI * body / SAMPLE_RATE;
                p2 += 2.0 * Math.PI * (body * 1.62) / SAMPLE_RATE;
                sample = (Math.sin(p1) * 0.65 + Math.sin(p2) * 0.22) * Math.exp(-t / 0.036)
                        + noiseLp * Math.exp(-t / 0.042) * 0.85;
            }
            double fade = i < 14 ? i / 14.0 : 1.0;
            // tanh with 1.25 drive softly limits the sum before scaling to 31500.
            double curved = Math.tanh(sample * 1.25);
            out[i] = (short) Math.max(-32767L, Math.min(32767L, Math.round(curved * fade * 31500.0)));
        }
        return out;
    }

    /**
     * A 0.155 s click (6835 frames) at 555 Hz for accents or 440 Hz otherwise, starting 6.5% sharp
     * and settling within a few ms. Four partials at 1, 2.16, 3.38 and 0.5 times the pitch decay
     * at their own rates.
     */
    private static short[] synthMuyuClick(boolean accent) {
        double duration = 0.155;
        int frames = (int) (SAMPLE_RATE * duration);
        short[] out = new short[frames];
        double base = accent ? 555.0 : 440.0;
        double p1 = 0;
        double p2 = 0;
        double p3 = 0;
        double p4 = 0;
        for (int i = 0; i < frames; i++) {
            double t = i / (double) SAMPLE_RATE;
            double bend = 1.0 + 0.065 * Math.exp(-t / 0.007);
            double freq = base * bend;
            p1 += 2.0 * Math.PI * freq / SAMPLE_RATE;
            p2 += 2.0 * Math.PI * (freq * 2.16) / SAMPLE_RATE;
            p3 += 2.0 * Math.PI * (freq * 3.38) / SAMPLE_RATE;
            p4 += 2.0 * Math.PI * (freq * 0.5) / SAMPLE_RATE;

            double body = Math.sin(p1) * Math.exp(-t / 0.044) * 0.82;
            double click = Math.sin(p2) * Math.exp(-t / 0.019) * 0.36;
            double wood = Math.sin(p3) * Math.exp(-t / 0.007) * 0.20;
            double resonance = Math.sin(p4) * Math.exp(-t / 0.028) * 0.16;
            double mix = body + click + wood + resonance;
            // A quarter-sine fade-in over 95 frames, about 2 ms, which is longer than the linear
            // ramps of the other clicks.
            double fade = i < 95 ? Math.sin((i / 95.0) * (Math.PI / 2.0)) : 1.0;
            double sample = Math.tanh(mix * 1.15) * fade * 31500.0;
            out[i] = (short) Math.max(-32767L, Math.min(32767L, Math.round(sample)));
        }
        return out;
    }

    /**
     * Immutable message from any thread to the render thread. A non-null customBuffer marks a
     * click, in which case midi is ignored and velocity acts as the gain. Negative delays become
     * 0.
     */
    private static final class PlayCommand {
        final int midi;
        final float velocity;
        final short[] customBuffer;
        final int delayFrames;
        PlayCommand(int midi, float velocity, short[] customBuffer, int delayFrames) {
            this.midi = midi;
            this.velocity = velocity;
            this.customBuffer = customBuffer;
            this.delayFrames = Math.max(0, delayFrames);
        }
    }

    /**
     * Playback state touched only by the render thread. position is a fractional read index
     * advanced by rate per output frame, and delayFrames counts down before reading begins.
     */
    private static final class ActiveVoice {
        final short[] buffer;
        final double rate;
        final float gain;
        int delayFrames;
        double position;
        ActiveVoice(short[] buffer, double rate, float gain, int delayFrames) {
            this.buffer = buffer;
            this.rate = rate;
            this.gain = gain;
            this.delayFrames = Math.max(0, delayFrames);
            position = 0.0;
        }
    }
}
