/*
 * Stand-in for ijkplayer's IjkMediaPlayer (a native decoder and renderer, not served and not
 * runnable on the JVM). It keeps the player's state machine: options, data source, surface,
 * prepare/start/pause/stop/reset/release, and reports preparation and the first frame (or an error for an
 * empty source) through the listeners on the main looper. The position runs with the clock while playing and
 * seekTo moves it; the duration is unknown (0, as for a live stream) because no stream is decoded and nothing
 * is drawn.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private String dataSource;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private long position;
    private long playingSince;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDataSource(String path) {
        if (released) throw new IllegalStateException("released");
        dataSource = path;
        prepared = false;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        if (released) throw new IllegalStateException("released");
        final String source = dataSource;
        handler.post(() -> {
            if (released || source == null || !source.equals(dataSource)) return;
            if (source.isEmpty()) {
                if (onErrorListener != null) onErrorListener.onError(this, MEDIA_ERROR_IJK_PLAYER, 0);
                return;
            }
            prepared = true;
            position = 0;
            if (onPreparedListener != null) onPreparedListener.onPrepared(this);
            if (Long.valueOf(1L).equals(options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared"))) start();
        });
    }

    public void start() {
        if (!prepared || playing) return;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        if (onInfoListener != null) onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public void stop() {
        playing = false;
        prepared = false;
        position = 0;
    }

    public void seekTo(long msec) {
        position = Math.max(0, msec);
        playingSince = SystemClock.uptimeMillis();
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - playingSince : position;
    }

    public long getDuration() {
        return 0;
    }

    public void reset() {
        stop();
        dataSource = null;
        options.clear();
    }

    public void release() {
        reset();
        released = true;
        surface = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
