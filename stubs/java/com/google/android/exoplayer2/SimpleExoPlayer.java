// Stand-in for ExoPlayer 2.9's SimpleExoPlayer: reads the source on a thread, reports states on the main
// looper, keeps a clock-driven position (MP3 duration from length and first frame bitrate). No audio.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays no audio: the position advances by the uptime clock while the player is ready and set to
 * play, and STATE_ENDED is set by a timer when that clock reaches the estimated duration.
 */
public class SimpleExoPlayer implements Player {

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int[] MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = this::checkEnded;
    private boolean playWhenReady;
    private float volume = 1;
    private int state = STATE_IDLE;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long anchorTime;
    private volatile int loadId;
    private volatile long bytesRead;
    private volatile long contentLength = -1;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        anchor();
        this.playWhenReady = playWhenReady;
        report();
        scheduleEnd();
    }

    public void setVolume(float audioVolume) {
        // Only stored and read back, since nothing is played; in ExoPlayer the volume scales the
        // audio output.
        volume = audioVolume;
    }

    public float getVolume() {
        return volume;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return durationMs;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && state == STATE_READY) position += SystemClock.uptimeMillis() - anchorTime;
        return durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    public int getBufferedPercentage() {
        long length = contentLength;
        // This is the share of bytes read from the source, not the buffered playback time over
        // duration that ExoPlayer reports.
        return length > 0 ? (int) Math.min(100, bytesRead * 100 / length) : 0;
    }

    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    /**
     * The window index is ignored; ExoPlayer seeks to that window and throws for an index outside
     * a non-empty timeline.
     */
    public void seekTo(int windowIndex, long positionMs) {
        long position = Math.max(0, positionMs);
        this.positionMs = durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
        anchorTime = SystemClock.uptimeMillis();
        if (state == STATE_ENDED && this.positionMs < durationMs) setState(STATE_READY);
        else scheduleEnd();
    }

    public void prepare(MediaSource mediaSource) {
        final int id = ++loadId;
        positionMs = 0;
        anchorTime = SystemClock.uptimeMillis();
        durationMs = TIME_UNSET;
        bytesRead = 0;
        contentLength = -1;
        if (mediaSource == null) {
            fail(id, new IOException("No media source"));
            return;
        }
        setState(STATE_BUFFERING);
        Thread loader = new Thread(() -> load(id, mediaSource), "SimpleExoPlayer-loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void stop() {
        loadId++;
        setState(STATE_IDLE);
    }

    public void release() {
        loadId++;
        handler.removeCallbacksAndMessages(null);
        anchor();
        state = STATE_IDLE;
    }

    private void anchor() {
        positionMs = getCurrentPosition();
        anchorTime = SystemClock.uptimeMillis();
    }

    private void setState(int newState) {
        if (state == newState) return;
        anchor();
        state = newState;
        report();
        scheduleEnd();
    }

    private void report() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = state;
        handler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
            }
        });
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (playWhenReady && state == STATE_READY && durationMs != TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void checkEnded() {
        if (playWhenReady && state == STATE_READY && durationMs != TIME_UNSET && getCurrentPosition() >= durationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    }

    private void fail(final int id, final IOException cause) {
        handler.post(() -> {
            if (id != loadId) return;
            ExoPlaybackException error = new ExoPlaybackException(cause);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            setState(STATE_IDLE);
        });
    }

    private void load(final int id, MediaSource mediaSource) {
        DataSource dataSource = mediaSource.createDataSource();
        try {
            long length = dataSource.open(mediaSource.getUri());
            if (id != loadId) return;
            contentLength = length;
            byte[] buffer = new byte[16384];
            long audioStart = 0;
            int count = readFully(id, dataSource, buffer, 0, 10);
            if (count == 10 && buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3') {
                audioStart = 10 + ((buffer[6] & 0x7f) << 21 | (buffer[7] & 0x7f) << 14 | (buffer[8] & 0x7f) << 7 | (buffer[9] & 0x7f));
                for (long left = audioStart - 10; left > 0; ) {
                    int read = readFully(id, dataSource, buffer, 0, (int) Math.min(left, buffer.length));
                    if (read <= 0) break;
                    left -= read;
                }
                count = 0;
            }
            count += readFully(id, dataSource, buffer, count, buffer.length - count);
            int bitrate = 0;
            for (int i = 0; i + 3 < count && bitrate == 0; i++) {
                bitrate = mp3Bitrate(buffer, i);
                if (bitrate > 0) audioStart += i;
            }
            // The duration is estimated from the file length and the first frame's bitrate, so it
            // is right only for constant bitrate, while ExoPlayer's MP3 extractor also reads Xing
            // and VBRI headers; for example, 4,000,000 audio bytes at 128 kbit/s give 32,000,000 /
            // 128 = 250,000 ms.
            final long duration = length > 0 && bitrate > 0 ? (length - audioStart) * 8 / bitrate : TIME_UNSET;
            handler.post(() -> {
                if (id != loadId) return;
                durationMs = duration;
                setState(STATE_READY);
            });
            while (readFully(id, dataSource, buffer, 0, buffer.length) > 0) {
                // keeps loading so the buffered share grows
            }
        } catch (IOException e) {
            fail(id, e);
        } finally {
            try {
                dataSource.close();
            } catch (IOException ignored) {
            }
        }
    }

    private int readFully(int id, DataSource dataSource, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length && id == loadId) {
            int read = dataSource.read(buffer, offset + total, length - total);
            if (read < 0) break;
            total += read;
            bytesRead += read;
        }
        return total;
    }

    /** Bitrate in kbit/s of an MPEG audio layer III frame header at offset i, 0 if none is there. */
    private static int mp3Bitrate(byte[] b, int i) {
        if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) return 0;
        int version = (b[i + 1] >> 3) & 3;
        int layer = (b[i + 1] >> 1) & 3;
        int index = (b[i + 2] >> 4) & 0xf;
        int sampleRate = (b[i + 2] >> 2) & 3;
        if (version == 1 || layer != 1 || index == 0 || index == 15 || sampleRate == 3) return 0;
        return (version == 3 ? MPEG1_L3 : MPEG2_L3)[index];
    }
}
