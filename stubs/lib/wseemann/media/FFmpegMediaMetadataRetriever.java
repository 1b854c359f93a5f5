/*
 * Stand-in for FFmpegMediaMetadataRetriever (com.github.wseemann:FFmpegMediaMetadataRetriever), a
 * wrapper around FFmpeg built into the app as native code; only the members the app calls. It hands
 * each request on to Debian's ffprobe (metadata) and ffmpeg (frame grab) programs.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_ALBUM = "album";
    public static final String METADATA_KEY_ARTIST = "artist";

    /** The frame at or before the time (as the library's OPTION_PREVIOUS_SYNC) */
    public static final int OPTION_PREVIOUS_SYNC = 0;
    public static final int OPTION_NEXT_SYNC = 1;
    public static final int OPTION_CLOSEST_SYNC = 2;
    public static final int OPTION_CLOSEST = 3;

    private String source;
    private final Map<String, String> metadata = new HashMap<>();

    public FFmpegMediaMetadataRetriever() {
    }

    /**
     * A path, a file:// or an http(s) URL. Throws IllegalArgumentException when FFmpeg cannot
     * open it, as the library does.
     */
    public void setDataSource(String path) throws IllegalArgumentException {
        if (path == null) throw new IllegalArgumentException("path is null");
        List<String> out = new ArrayList<>();
        int code = run(out, "ffprobe", "-v", "error", "-show_entries", "format_tags",
                "-of", "default=noprint_wrappers=1", path);
        if (code != 0) throw new IllegalArgumentException("setDataSource failed: " + String.join("\n", out));
        source = path;
        metadata.clear();
        for (String line : out) {
            if (!line.startsWith("TAG:")) continue;
            int eq = line.indexOf('=');
            if (eq > 4) metadata.put(line.substring(4, eq).toLowerCase(Locale.ROOT), line.substring(eq + 1));
        }
    }

    /** The container's tag for the key, or null when it has none */
    public String extractMetadata(String key) {
        if (source == null) throw new IllegalStateException("No data source");
        return metadata.get(key);
    }

    /** One frame near timeUs (microseconds) as a Bitmap, or null when none can be decoded */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        if (source == null) throw new IllegalStateException("No data source");
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            String seconds = String.format(Locale.ROOT, "%.6f", Math.max(0, timeUs) / 1_000_000.0);
            List<String> out = new ArrayList<>();
            int code = run(out, "ffmpeg", "-nostdin", "-v", "error", "-y", "-ss", seconds, "-i", source,
                    "-frames:v", "1", "-f", "image2", "-vcodec", "png", png.getAbsolutePath());
            if (code != 0 || png.length() == 0) return null;
            return BitmapFactory.decodeFile(png.getAbsolutePath());
        } catch (IOException e) {
            return null;
        } finally {
            if (png != null) png.delete();
        }
    }

    public void release() {
        source = null;
        metadata.clear();
    }

    private static int run(List<String> out, String... command) {
        try {
            Process p = new ProcessBuilder(Arrays.asList(command)).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) out.add(l);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return -1;
            }
            return p.exitValue();
        } catch (IOException e) {
            out.add(String.valueOf(e));
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
