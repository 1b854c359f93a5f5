/*
 * Serves both protocol families from one object, and start must run before any request or event
 * push. Each accepted socket gets a worker thread: serveHttp parses a request, and handle routes
 * it by method, family and path. The synchronized command methods then read and change the shared
 * fields and the files under root. Events are queued on the single events thread, which writes
 * them in order to every held event socket; before start, and after stop, pushEvent sends nothing.
 */
package host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

/**
 * Test stand-in for the Wi-Fi dash camera, both families the app speaks to, on loopback.
 *
 * LY: HTTP commands {@code GET /?custom=1&cmd=N[&par=P|&str=S]} with XML replies, file downloads
 * ({@code GET /Movie/x.MP4}, Range honoured), thumbnails ({@code <file>?custom=1&cmd=4001}), file info
 * (cmd 4005 on a file path), uploads (firmware: POST to the cmd 3026 URL or to "/", EDog: POST to the
 * cmd 3040 URL) and the event socket that pushes {@code <Cmd>3020</Cmd><Status>n</Status>}.
 * MSTAR: {@code GET /cgi-bin/Config.cgi?action=get|set|setcamid|dir|reardir|del&property=..} with text
 * replies ({@code 0\nOK\nkey=value}), {@code GET /cammenu.xml}, files under /SD, {@code /thumb/..}
 * thumbnails, {@code POST /cgi-bin/FWupload} (answers 206).
 *
 * Every reply is built from the stand-in's own state (mode, recording, EMR, camera id, settings,
 * SD card, upgrade state, EDog data, Wi-Fi, clock) and from the files under rootDir, which it seeds at start
 * (movies, emergency clips, JPEG photos, NMEA tracks; front and rear). Movies are not playable
 * video: an ISO-BMFF "ftyp" box padded to 1 KiB per second of footage.
 *
 * The HTTP side is a small HTTP/1.1 server on a plain ServerSocket, not com.sun.net.httpserver:
 * the app sends Ly paths like {@code str=A:\Movie\x.MP4} with raw backslashes, which that server
 * rejects with 400 before any handler runs.
 */
public final class CameraStandIn {

    public enum Family { LY, MSTAR }

    private enum Mode { VIDEO, PHOTO, PLAYBACK }

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    private static final int BYTES_PER_SECOND = 1024;
    private static final long CARD_BYTES = 32L * 1024 * 1024 * 1024;
    private static final String LY_MODEL = "K3", LY_REAR = "K3R", LY_FW = "V1.0_1";
    private static final String MS_PRODUCT = "M988W", MS_FW = "V1.0-1", MS_EDOG = "12";
    private static final DateTimeFormatter LY_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter MS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One menu setting: Ly value = option index, MStar value = item id. */
    private static final class Setting {
        final String key, title, def;
        final String[] ids, labels;
        String value;

        Setting(String key, String title, String def, String... items) {
            this.key = key; this.title = title; this.def = def; this.value = def;
            ids = new String[items.length]; labels = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                String[] p = items[i].split("\\|", 2);
                ids[i] = p[0]; labels[i] = p.length > 1 ? p[1] : p[0];
            }
        }

        boolean isSwitch() {
            return ids.length == 2 && Arrays.stream(ids).anyMatch("ON"::equalsIgnoreCase) && Arrays.stream(ids).anyMatch("OFF"::equalsIgnoreCase);
        }
    }

    private final Family family;
    private final File root;
    private final String movieDir, emergencyDir, photoDir;
    private final Map<String, Setting> settings = new LinkedHashMap<>();
    private final List<File> uploads = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> lyCommands = new ConcurrentHashMap<>();
    private final List<Socket> eventClients = new CopyOnWriteArrayList<>();
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService events;
    private ExecutorService workers;
    private ServerSocket http, eventSocket;

    private Mode mode = Mode.VIDEO;
    private boolean recording, emr, sdCard = true;
    private long recStartMs, emrStartMs;
    private LocalDateTime recStartCam;
    private int cameraId, upgradeState, emrSeconds = 10, counter;
    private String ssid, password, deviceName = "STANDIN", value8219 = "";
    private Duration clockOffset = Duration.ZERO;
    private String expectedMd5, lastUploadMd5;
    private boolean hasEdog = true;
    private int edogVersion = 12; // Ly: each EDog data file received raises it by one
    private int lastUploadStatus = -4;

    public CameraStandIn(Family family, File rootDir) {
        this.family = family;
        this.root = rootDir.getAbsoluteFile();
        movieDir = family == Family.LY ? "Movie" : "SD/Normal";
        emergencyDir = family == Family.LY ? "EMERG" : "SD/Event";
        photoDir = family == Family.LY ? "Photo" : "SD/Photo";
        if (family == Family.LY) {
            ssid = "CARDV-K3"; password = "12345678";
            add(new Setting("1002", "Photo Size", "0", "12M", "8M", "5M"));
            add(new Setting("2002", "Movie Resolution", "0", "1080FHD", "720P"));
            add(new Setting("2003", "Cyclic Record", "2", "OFF", "1MIN", "3MIN", "5MIN"));
            add(new Setting("8003", "GPS", "1", "OFF", "ON"));
            add(new Setting("3042", "Parking Monitor", "0", "OFF", "ON"));
            add(new Setting("8309", "Parking Guard", "0", "OFF", "ON"));
        } else {
            ssid = "M988W-CAM"; password = "1234567890";
            add(new Setting("VideoRes", "Video Resolution", "1080P30", "1080P30|1080P 30fps", "720P30|720P 30fps"));
            add(new Setting("ImageRes", "Image Resolution", "12M", "12M", "8M", "5M"));
            add(new Setting("LoopingVideo", "Loop Recording", "3MIN", "1MIN|1 min", "3MIN|3 min", "5MIN|5 min"));
            add(new Setting("GSensor", "G-Sensor", "MID", "OFF|Off", "LOW|Low", "MID|Middle", "HIGH|High"));
            add(new Setting("Parking", "Parking Monitor", "OFF", "ON|On", "OFF|Off"));
            add(new Setting("SoundRecord", "Sound Record", "ON", "ON|On", "OFF|Off"));
            add(new Setting("SoundIndicator", "Sound Indicator", "ON", "ON|On", "OFF|Off"));
        }
    }

    private void add(Setting s) { settings.put(s.key, s); }

    // ------------------------------------------------------------------ public API for tests

    /** Binds 127.0.0.1: HTTP on httpPort and, for LY, the event socket on eventPort (0 = any free port). */
    public synchronized void start(int httpPort, int eventPort) throws IOException {
        seedFiles();
        workers = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "camera-standin"); t.setDaemon(true); return t; });
        events = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "camera-standin-events"); t.setDaemon(true); return t; });
        http = listen(httpPort, this::serveHttp);
        if (family == Family.LY) eventSocket = listen(eventPort, this::holdEventClient);
    }

    private ServerSocket listen(int port, SocketHandler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        workers.execute(() -> accept(server, handler));
        return server;
    }

    /** Closes every socket and waits (up to 5 s) until the ports are free again. */
    public void stop() {
        for (ServerSocket s : new ServerSocket[]{http, eventSocket}) closeQuietly(s);
        for (Socket s : openSockets) closeQuietly(s);
        eventClients.clear();
        if (events != null) events.shutdownNow();
        if (workers == null) return;
        workers.shutdownNow();
        try { workers.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public int httpPort() { return http.getLocalPort(); }
    public int eventPort() { return eventSocket == null ? -1 : eventSocket.getLocalPort(); }
    public Family getFamily() { return family; }
    public File getRootDir() { return root; }
    public synchronized boolean isRecording() { return recording; }
    public synchronized boolean isEmr() { return emr; }
    public synchronized int getCameraId() { return cameraId; }
    public synchronized String getSetting(String key) { Setting s = settings.get(key); return s == null ? null : s.value; }
    public synchronized void setSdCard(boolean present) { if (!present) stopRecording(); sdCard = present; }
    public synchronized void setUpgradeState(int state) { upgradeState = state; }
    /** Whether the camera reports EDog data (Ly: its version reply's Edog tag; MStar: the EDOGversion key). */
    public synchronized void setEdog(boolean present) { hasEdog = present; }
    public synchronized int getEdogVersion() { return edogVersion; }
    /** How long an emergency recording lasts before the EMR-off event (default 10 s). */
    public synchronized void setEmrSeconds(int seconds) { emrSeconds = seconds; }
    /** Files received by the upload endpoints, oldest first. */
    public List<File> uploadedFiles() { return new ArrayList<>(uploads); }
    /** How many times the Ly command was received. */
    public int commandCount(int cmd) { return lyCommands.getOrDefault(cmd, 0); }
    public int eventClients() { return eventClients.size(); }

    /** Pushes one Ly event to every connected socket client, e.g. pushEvent(3020, 1). */
    public void pushEvent(int cmd, int status) {
        if (events == null || events.isShutdown()) return;
        byte[] msg = ("<Cmd>" + cmd + "</Cmd><Status>" + status + "</Status>").getBytes(StandardCharsets.UTF_8);
        // One write per event with a pause after it: the app parses each read() chunk on its own.
        events.execute(() -> {
            for (Socket s : eventClients) {
                try { OutputStream o = s.getOutputStream(); o.write(msg); o.flush(); } catch (IOException e) { drop(s); }
            }
            sleep(150);
        });
    }

    // ------------------------------------------------------------------ sockets

    private interface SocketHandler { void handle(Socket s) throws IOException; }

    private void accept(ServerSocket server, SocketHandler handler) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                openSockets.add(s);
                workers.execute(() -> {
                    try { handler.handle(s); } catch (IOException ignored) { } finally { openSockets.remove(s); closeQuietly(s); }
                });
            } catch (Exception e) {
                return;
            }
        }
    }

    private void holdEventClient(Socket s) throws IOException {
        eventClients.add(s);
        try (InputStream in = s.getInputStream()) {
            while (in.read() != -1) { /* the app sends nothing; -1 means it went away */ }
        } finally {
            drop(s);
        }
    }

    private void drop(Socket s) { eventClients.remove(s); closeQuietly(s); }

    private record Req(String method, String path, Map<String, String> q, Map<String, String> h, byte[] body) { }

    private record Reply(int code, String type, byte[] body, String extraHeader) {
        Reply(int code, String type, byte[] body) { this(code, type, body, null); }
        static Reply text(int code, String s) { return new Reply(code, "text/plain", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply xml(String s) { return new Reply(200, "text/xml", s.getBytes(StandardCharsets.UTF_8)); }
    }

    private void serveHttp(Socket s) throws IOException {
        try (s) {
            s.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) continue;
                String[] rl = line.split(" ");
                if (rl.length < 2) return;
                Map<String, String> h = new HashMap<>();
                for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(h.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
                byte[] body = readBody(in, h);
                String target = rl[1];
                int qi = target.indexOf('?');
                Req req = new Req(rl[0].toUpperCase(Locale.ROOT), decode(qi < 0 ? target : target.substring(0, qi)),
                        parseQuery(qi < 0 ? "" : target.substring(qi + 1)), h, body);
                Reply rep;
                try { rep = handle(req); } catch (Exception e) { rep = Reply.text(500, String.valueOf(e)); }
                String head = "HTTP/1.1 " + rep.code() + " " + reason(rep.code()) + "\r\nContent-Type: " + rep.type()
                        + "\r\nContent-Length: " + rep.body().length + "\r\n" + (rep.extraHeader() == null ? "" : rep.extraHeader() + "\r\n")
                        + "Connection: keep-alive\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (!req.method().equals("HEAD")) out.write(rep.body());
                out.flush();
                if ("close".equalsIgnoreCase(h.get("connection"))) return;
            }
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String l; (l = readLine(in)) != null; ) {
                int size = Integer.parseInt(l.split(";")[0].trim(), 16);
                if (size == 0) { while ((l = readLine(in)) != null && !l.isEmpty()) { } break; }
                b.write(in.readNBytes(size));
                readLine(in);
            }
            return b.toByteArray();
        }
        String len = h.get("content-length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static String reason(int code) {
        return switch (code) {
            case 200 -> "OK"; case 206 -> "Partial Content"; case 400 -> "Bad Request"; case 404 -> "Not Found";
            case 416 -> "Range Not Satisfiable"; default -> "Internal Server Error";
        };
    }

    /** Query values arrive unencoded from the app; only %XX is decoded ("+" stays "+"). */
    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q.isEmpty()) return m;
        for (String p : q.split("&")) {
            int e = p.indexOf('=');
            m.put(decode(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : decode(p.substring(e + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ------------------------------------------------------------------ routing

    private Reply handle(Req r) throws IOException {
        String host = r.h().getOrDefault("host", "127.0.0.1:" + httpPort());
        if (r.method().equals("POST")) return upload(r);
        if (family == Family.LY && r.q().containsKey("custom")) {
            return r.path().equals("/") ? Reply.xml(lyCommand(r.q(), host)) : lyFileCommand(r.path(), r.q());
        }
        if (family == Family.MSTAR) {
            if (r.path().equals("/cgi-bin/Config.cgi")) return Reply.text(200, msCommand(r.q()));
            if (r.path().equals("/cammenu.xml")) return Reply.xml(msMenu());
            if (r.path().startsWith("/thumb/")) return thumbnail(mediaFile("/SD" + r.path().substring(6)));
        }
        return download(mediaFile(r.path()), r.h().get("range"));
    }

    /** The file under rootDir for a URL path, or null (outside rootDir, missing, or no SD card). */
    private synchronized File mediaFile(String urlPath) throws IOException {
        File f = new File(root, urlPath).getCanonicalFile();
        if (!sdCard || !f.isFile() || !f.getPath().startsWith(root.getCanonicalPath() + File.separator)) return null;
        return f;
    }

    private Reply download(File f, String range) throws IOException {
        if (f == null) return Reply.text(404, "Not Found");
        byte[] all = Files.readAllBytes(f.toPath());
        String type = f.getName().toUpperCase(Locale.ROOT).endsWith(".JPG") ? "image/jpeg" : "application/octet-stream";
        if (range == null || !range.startsWith("bytes=")) return new Reply(200, type, all, "Accept-Ranges: bytes");
        String[] se = range.substring(6).split(",")[0].trim().split("-", -1);
        long from, to;
        if (se[0].isEmpty()) { from = Math.max(0, all.length - Long.parseLong(se[1])); to = all.length - 1; }
        else { from = Long.parseLong(se[0]); to = se[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(se[1])); }
        if (from >= all.length || from > to) return new Reply(416, "text/plain", new byte[0], "Content-Range: bytes */" + all.length);
        return new Reply(206, type, Arrays.copyOfRange(all, (int) from, (int) to + 1), "Content-Range: bytes " + from + "-" + to + "/" + all.length);
    }

    private Reply thumbnail(File f) throws IOException {
        if (f == null) return Reply.text(404, "Not Found");
        BufferedImage src = f.getName().toUpperCase(Locale.ROOT).endsWith(".JPG") ? ImageIO.read(f) : null;
        return new Reply(200, "image/jpeg", jpeg(160, 90, f.getName(), src));
    }

    /** Ly commands sent to a file path: 4001 thumbnail, 4005 file info. */
    private Reply lyFileCommand(String path, Map<String, String> q) throws IOException {
        File f = mediaFile(path);
        String cmd = q.getOrDefault("cmd", "");
        if (cmd.equals("4001")) return thumbnail(f);
        if (cmd.equals("4005") && f != null) return Reply.xml(ly(4005, 0, tag("String", "size:" + f.length() + ",time:" + LY_TIME.format(timeOf(f)))));
        return Reply.xml(ly(parseInt(cmd, -1), -1));
    }

    // ------------------------------------------------------------------ Ly protocol

    private static String ly(int cmd, int status, String... lines) {
        StringBuilder b = new StringBuilder(XML).append("<Function>\n<Cmd>").append(cmd).append("</Cmd>\n<Status>").append(status).append("</Status>\n");
        for (String l : lines) b.append(l).append('\n');
        return b.append("</Function>\n").toString();
    }

    private static String tag(String name, Object value) { return "<" + name + ">" + value + "</" + name + ">"; }

    private synchronized String lyCommand(Map<String, String> q, String host) throws IOException {
        int cmd = parseInt(q.get("cmd"), -1);
        lyCommands.merge(cmd, 1, Integer::sum);
        String par = q.get("par"), str = q.get("str");
        String base = "http://" + host, bareHost = host.replaceFirst(":\\d+$", "");
        switch (cmd) {
            case 3037: return ly(cmd, 0, tag("Value", mode == Mode.PHOTO ? 4 : mode == Mode.PLAYBACK ? 2 : 1));
            case 3001: {
                int m = parseInt(par, -1);
                if (m >= 0 && m <= 6) setMode(m == 2 ? Mode.PLAYBACK : (m == 0 || m == 4 || m == 6) ? Mode.PHOTO : Mode.VIDEO);
                return ly(cmd, m >= 0 && m <= 6 ? 0 : -1);
            }
            case 3012: return ly(cmd, 0, tag("String", LY_MODEL), tag("Product", LY_MODEL), tag("FW1_Ver", LY_FW),
                    tag("REAR1_Product", LY_REAR), tag("FW2_Ver", LY_FW), tag("REAR2_Product", ""), tag("FW3_Ver", ""),
                    tag("Edog_Ver", edogVersion), tag("Edog", hasEdog ? 1 : 0));
            case 2019: return ly(cmd, 0, tag("MovieLiveViewLink", "rtsp://" + bareHost + ":554/xxx.mp4"),
                    tag("PhotoLiveViewLink", "http://" + bareHost + ":8192"));
            case 3014: {
                StringBuilder b = new StringBuilder(XML).append("<LIST>\n");
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("3028", cameraId);
                settings.values().forEach(s -> v.put(s.key, s.value));
                v.put("2027", emr ? 1 : 0);
                v.put("2016", recordSeconds());
                v.forEach((k, val) -> b.append(tag("Cmd", k)).append('\n').append(tag("Status", val)).append('\n'));
                return b.append("</LIST>\n").toString();
            }
            case 3031: {
                StringBuilder b = new StringBuilder(XML).append("<Function>\n");
                for (Setting s : settings.values()) {
                    b.append("<Item>\n").append(tag("Cmd", s.key)).append('\n').append(tag("Name", s.title)).append("\n<MenuList>\n");
                    for (int i = 0; i < s.ids.length; i++) b.append("<Option>\n").append(tag("Index", i)).append('\n').append(tag("Id", s.ids[i])).append("\n</Option>\n");
                    b.append("</MenuList>\n</Item>\n");
                }
                return b.append("</Function>\n").toString();
            }
            case 3015: return lyList();
            case 3024: return ly(cmd, 0, tag("Value", sdCard ? 1 : 0));
            case 3017: return ly(cmd, 0, tag("Value", sdCard ? CARD_BYTES - usedBytes() : 0));
            case 2016: return ly(cmd, 0, tag("Value", recordSeconds()));
            case 2027: case 2028: return ly(cmd, 0, tag("Value", emr ? 1 : 0));
            case 8004: case 8008: return ly(cmd, 0, tag("Value", 1));
            case 3019: return ly(cmd, 0, tag("Value", upgradeState));
            case 3029: return ly(cmd, 0, tag("SSID", ssid), tag("PASSPHRASE", password));
            case 3032: {
                int c = str == null ? -1 : str.indexOf(':');
                return ly(cmd, c >= 0 && setWifi(str.substring(0, c), str.substring(c + 1)) ? 0 : -1);
            }
            case 3003: return ly(cmd, str != null && setWifi(str, password) ? 0 : -1);
            case 3004: return ly(cmd, str != null && setWifi(ssid, str) ? 0 : -1);
            case 3005: case 3006: {
                try {
                    LocalDateTime now = cameraNow();
                    setClock(cmd == 3005 ? LocalDate.parse(str).atTime(now.toLocalTime()) : now.toLocalDate().atTime(LocalTime.parse(str)));
                    return ly(cmd, 0);
                } catch (Exception e) { return ly(cmd, -1); }
            }
            case 3011: if (!"1".equals(par)) return ly(cmd, -1); if (!sdCard) return ly(cmd, -11); format(); return ly(cmd, 0);
            case 3016: settings.values().forEach(s -> s.value = s.def); return ly(cmd, 0);
            case 2017: stopRecording(); return ly(cmd, 0);
            case 3021: case 3007: case 3010: case 2015: return ly(cmd, 0);
            case 3028: if (!"0".equals(par) && !"1".equals(par)) return ly(cmd, -1); cameraId = parseInt(par, 0); return ly(cmd, 0);
            case 2001: {
                if ("0".equals(par)) stopRecording();
                else if (!"1".equals(par)) return ly(cmd, -1);
                else if (!sdCard) return ly(cmd, -11);
                else { mode = Mode.VIDEO; startRecording(); }
                return ly(cmd, 0);
            }
            case 1001: if ("0".equals(par)) return ly(cmd, 0); if (!sdCard) return ly(cmd, -11); takePhoto(); return ly(cmd, 0);
            case 8318: if (!sdCard) return ly(cmd, -11); startEmr(); return ly(cmd, 0);
            case 3040: return sdCard ? ly(cmd, 0, tag("String", base + "/upload/edog")) : ly(cmd, -1);
            case 3026: {
                if (!sdCard || str == null) return ly(cmd, -1);
                String name = str.contains("-") ? str.substring(str.indexOf('-') + 1, Math.max(str.indexOf('-') + 1, str.lastIndexOf('-'))) : str;
                return ly(cmd, 0, tag("String", base + "/upload/firmware/" + (name.isEmpty() ? "firmware.bin" : name)));
            }
            case 3041: case 3042: {
                if (str != null && str.contains("*")) { expectedMd5 = str.substring(str.lastIndexOf('*') + 1).toLowerCase(Locale.ROOT); return ly(cmd, 0); }
                if (cmd == 3041 && par != null) { deviceName = par; return ly(cmd, 0); }
                return setLyMenu(cmd, par);
            }
            case 3013: return ly(cmd, str != null && str.equalsIgnoreCase(lastUploadMd5) ? 0 : -1);
            case 3027: return ly(cmd, lastUploadStatus);
            case 3044: return ly(cmd, 0, tag("String", "1+" + deviceName));
            case 8219: if (par == null) return ly(cmd, -1); value8219 = par; return ly(cmd, 0);
            case 8229: return ly(cmd, 0, tag("String", value8219));
            case 4003: {
                File f = str == null ? null : mediaFile(str.replaceFirst("^[A-Za-z]:", "").replace('\\', '/'));
                return ly(cmd, f != null && deleteMedia(f) ? 0 : -1);
            }
            default: return setLyMenu(cmd, par);
        }
    }

    private String setLyMenu(int cmd, String par) {
        Setting s = settings.get(String.valueOf(cmd));
        int i = parseInt(par, -1);
        if (s == null || i < 0 || i >= s.ids.length) return ly(cmd, -1);
        s.value = String.valueOf(i);
        return ly(cmd, 0);
    }

    private String lyList() throws IOException {
        StringBuilder b = new StringBuilder(XML).append("<LIST>\n");
        if (sdCard) {
            for (File f : mediaFiles(movieDir, emergencyDir, photoDir)) {
                String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '\\');
                b.append("<ALLFile>\n<File>\n").append(tag("NAME", f.getName())).append('\n').append(tag("FPATH", "A:\\" + rel)).append('\n')
                        .append(tag("SIZE", f.length())).append('\n').append(tag("TIME", LY_TIME.format(timeOf(f)))).append('\n')
                        .append(tag("ATTR", rel.contains("EMERG") ? 33 : 32)).append("\n</File>\n</ALLFile>\n");
            }
        }
        return b.append("</LIST>\n").toString();
    }

    // ------------------------------------------------------------------ MStar protocol

    private static final String OK = "0\nOK\n";

    private synchronized String msCommand(Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", "").toLowerCase(Locale.ROOT), prop = q.getOrDefault("property", ""), value = q.get("value");
        switch (action) {
            case "get": {
                Map<String, String> all = msProperties(), hit = new LinkedHashMap<>();
                all.forEach((k, v) -> { if (prop.endsWith("*") ? k.startsWith(prop.substring(0, prop.length() - 1)) : k.equals(prop)) hit.put(k, v); });
                if (hit.isEmpty()) return "709\nUnknown property\n";
                StringBuilder b = new StringBuilder(OK);
                hit.forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
                return b.toString();
            }
            case "set": return msSet(prop, value == null ? "" : value);
            case "setcamid": {
                if (!prop.equals("Camera.Preview.Source.1.Camid") || !("front".equals(value) || "rear".equals(value))) return "709\nBad camid\n";
                cameraId = "rear".equals(value) ? 1 : 0;
                return OK;
            }
            case "dir": case "reardir": return msList(prop, action.equals("reardir") ? "R" : "F", parseInt(q.get("from"), 0), parseInt(q.get("count"), Integer.MAX_VALUE));
            case "del": {
                File f = mediaFile(prop.replace('$', '/'));
                return f != null && deleteMedia(f) ? OK : "-1\nDelete failed\n";
            }
            default: return "709\nUnknown action\n";
        }
    }

    private Map<String, String> msProperties() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Setting s : settings.values()) m.put("Camera.Menu." + s.key, s.isSwitch() ? ("ON".equalsIgnoreCase(s.value) ? "1" : "0") : s.value);
        m.put("Camera.Menu.SD0", sdCard ? "READY" : "NO_CARD");
        m.put("Camera.Menu.FWversion", MS_FW);
        m.put("Camera.Menu.product", MS_PRODUCT);
        if (hasEdog) m.put("Camera.Menu.EDOGversion", MS_EDOG);
        m.put("Camera.Menu.UIMode", mode.name());
        m.put("Camera.Menu.CardInfo.Capacity", sdCard ? String.valueOf(CARD_BYTES >> 20) : "0");
        m.put("Camera.Menu.CardInfo.Free", sdCard ? String.valueOf((CARD_BYTES - usedBytes()) >> 20) : "0");
        m.put("Camera.Preview.RTSP.av", "1");
        m.put("Camera.Preview.Source.1.Camid", cameraId == 1 ? "rear" : "front");
        m.put("Camera.Preview.Source.Totals", "2");
        m.put("Camera.Preview.MJPEG.status.mode", mode == Mode.PLAYBACK ? "Playback" : mode == Mode.PHOTO ? "Camera" : "Videomode");
        m.put("Camera.Preview.MJPEG.status.record", recording ? "Recording" : "Standby");
        m.put("Camera.Capture.Remaining", sdCard ? String.valueOf((CARD_BYTES - usedBytes()) / (512 * 1024)) : "0");
        long t = recording ? recordSeconds() : emr ? (System.currentTimeMillis() - emrStartMs) / 1000 : 0;
        m.put("Camera.Record.Status", emr ? "E " + hms(t) : recording ? "R " + hms(t) : "S 00:00");
        m.put("CurDuration", String.valueOf(recordSeconds()));
        m.put("Net.WIFI_AP.SSID", ssid);
        m.put("Net.WIFI_AP.CryptoKey", password);
        return m;
    }

    private String msSet(String prop, String value) throws IOException {
        switch (prop) {
            case "Playback":
                if (!value.equals("enter") && !value.equals("exit")) return "709\nBad value\n";
                setMode(value.equals("enter") ? Mode.PLAYBACK : Mode.VIDEO);
                return OK;
            case "Video":
                switch (value) {
                    case "recordon": if (!sdCard) return "-11\nNo SD card\n"; mode = Mode.VIDEO; startRecording(); return OK;
                    case "recordoff": stopRecording(); return OK;
                    case "capture": if (!sdCard) return "-11\nNo SD card\n"; takePhoto(); return OK;
                    case "rec_emer": if (!sdCard) return "-11\nNo SD card\n"; startEmr(); return OK;
                    default: return "709\nBad value\n";
                }
            case "SD0": if (!value.equals("format")) return "709\nBad value\n"; if (!sdCard) return "-11\nNo SD card\n"; format(); return OK;
            case "FactoryReset": settings.values().forEach(s -> s.value = s.def); return OK;
            case "Net.WIFI_AP.SSID": return setWifi(value, password) ? OK : "-1\nBad SSID\n";
            case "Net.WIFI_AP.CryptoKey": return setWifi(ssid, value) ? OK : "-1\nBad key\n";
            case "Net": if (value.equals("reset")) { ssid = "M988W-CAM"; password = "1234567890"; } return OK;
            case "TimeSettings":
                try { setClock(LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy$MM$dd$HH$mm$ss"))); return OK; }
                catch (Exception e) { return "709\nBad time\n"; }
            case "APPInterface": case "sysworkmode": case "Camera.System.Power": return OK;
            default: {
                String key = prop.startsWith("Camera.Menu.") ? prop.substring(12) : prop;
                if (key.equalsIgnoreCase("Videores")) key = "VideoRes";
                if (key.equalsIgnoreCase("Imageres")) key = "ImageRes";
                Setting s = settings.get(key);
                if (s == null) return "709\nUnknown property\n";
                String v = !s.isSwitch() ? value : value.equals("1") ? "ON" : value.equals("0") ? "OFF" : value;
                for (String id : s.ids) if (id.equalsIgnoreCase(v)) { s.value = id; return OK; }
                return "709\nBad value\n";
            }
        }
    }

    private String msMenu() {
        StringBuilder b = new StringBuilder(XML).append("<camera>\n");
        for (Setting s : settings.values()) {
            String id = s.key.equals("VideoRes") ? "Videores" : s.key.equals("ImageRes") ? "Imageres" : s.key;
            b.append("<menu id=\"").append(id).append("\" title=\"").append(s.title).append("\">").append(tag("sel", s.value));
            for (int i = 0; i < s.ids.length; i++) b.append("<item id=\"").append(s.ids[i]).append("\">").append(s.labels[i]).append("</item>");
            b.append("</menu>\n");
        }
        b.append("<menu id=\"SD0\" title=\"Format SD\"><sel>").append(sdCard ? "READY" : "NO_CARD").append("</sel><item id=\"format\">Format</item></menu>\n");
        b.append("<menu id=\"FactoryReset\" title=\"Factory Reset\"><item id=\"FactoryReset\">Reset</item></menu>\n");
        return b.append("</camera>\n").toString();
    }

    private String msList(String prop, String side, int from, int count) throws IOException {
        String dir = prop.equals("DCIM") ? "Normal" : prop;
        if (!List.of("Normal", "Event", "Parking", "Photo").contains(dir)) return "709\nBad folder\n";
        List<File> files = sdCard ? mediaFiles("SD/" + dir + "/" + side) : List.of();
        StringBuilder b = new StringBuilder(XML).append("<DCIM>\n");
        for (File f : files.subList(Math.min(from, files.size()), (int) Math.min((long) from + Math.max(count, 0), files.size()))) {
            boolean photo = f.getName().toUpperCase(Locale.ROOT).endsWith(".JPG");
            b.append("<file>\n").append(tag("name", "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'))).append('\n')
                    .append("<format time=\"").append(photo ? 0 : Math.max(1, f.length() / BYTES_PER_SECOND)).append("\">").append(photo ? "jpeg" : "mp4").append("</format>\n")
                    .append(tag("size", f.length())).append('\n').append(tag("attr", "RW")).append('\n')
                    .append(tag("time", MS_TIME.format(timeOf(f)))).append("\n</file>\n");
        }
        return b.append(tag("amount", files.size())).append("\n</DCIM>\n").toString();
    }

    // ------------------------------------------------------------------ uploads

    private Reply upload(Req r) throws IOException {
        String path = r.path();
        boolean ms = family == Family.MSTAR;
        if (ms ? !path.equals("/cgi-bin/FWupload") : !(path.equals("/") || path.startsWith("/upload/"))) return Reply.text(404, "Not Found");
        String[] part = multipartFile(r.h().getOrDefault("content-type", ""), r.body());
        if (part == null) return Reply.text(400, "no file part");
        String name = new File(part[0].isEmpty() ? "upload.bin" : part[0]).getName();
        byte[] data = part[1].getBytes(StandardCharsets.ISO_8859_1);
        String md5 = md5(data);
        synchronized (this) {
            if (!sdCard) return Reply.text(400, "no SD card");
            if (expectedMd5 != null && !expectedMd5.equals(md5)) { expectedMd5 = null; lastUploadStatus = -2; return Reply.text(400, "md5 check fail"); }
            expectedMd5 = null;
            File out = new File(root, "upload/" + name);
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), data);
            uploads.add(out);
            if (path.startsWith("/upload/edog")) edogVersion++;
            lastUploadMd5 = md5;
            lastUploadStatus = 0;
        }
        return ms ? Reply.text(206, "OK") : Reply.text(200, "Upload ok end");
    }

    /** {filename, content as ISO-8859-1} of the first multipart part that carries a filename. */
    private static String[] multipartFile(String contentType, byte[] body) {
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) return null;
        String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
        for (int at = s.indexOf(delim); at >= 0; ) {
            int headStart = at + delim.length();
            if (s.startsWith("--", headStart)) return null;
            int headEnd = s.indexOf("\r\n\r\n", headStart), next = headEnd < 0 ? -1 : s.indexOf("\r\n" + delim, headEnd + 4);
            if (next < 0) return null;
            String head = s.substring(headStart, headEnd);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0) return new String[]{head.substring(fn + 10, head.indexOf('"', fn + 10)), s.substring(headEnd + 4, next)};
            at = next + 2;
        }
        return null;
    }

    // ------------------------------------------------------------------ state changes

    private void setMode(Mode m) { if (m != Mode.VIDEO) stopRecording(); mode = m; }

    private boolean setWifi(String newSsid, String newPassword) {
        if (newSsid.isEmpty() || newSsid.length() > 32 || newPassword.length() < 8 || newPassword.length() > 26) return false;
        ssid = newSsid; password = newPassword;
        return true;
    }

    private void startRecording() {
        if (recording) return;
        recording = true;
        recStartMs = System.currentTimeMillis();
        recStartCam = cameraNow();
        pushEvent(3020, 1);
    }

    private void stopRecording() {
        if (emr) endEmr();
        if (!recording) return;
        recording = false;
        try { writeClip(movieDir, recStartCam, Math.max(1, recordSeconds(recStartMs))); } catch (IOException ignored) { }
        pushEvent(3020, 2);
    }

    private void startEmr() throws IOException {
        if (emr) return;
        emr = true;
        emrStartMs = System.currentTimeMillis();
        writeClip(emergencyDir, cameraNow(), emrSeconds);
        pushEvent(3020, 11);
        long started = emrStartMs;
        events.schedule(() -> { synchronized (this) { if (emr && emrStartMs == started) endEmr(); } }, emrSeconds, TimeUnit.SECONDS);
    }

    private void endEmr() { emr = false; pushEvent(3020, 12); }

    private int recordSeconds() { return recording ? recordSeconds(recStartMs) : 0; }

    private static int recordSeconds(long startMs) { return (int) ((System.currentTimeMillis() - startMs) / 1000); }

    private LocalDateTime cameraNow() { return LocalDateTime.now().plus(clockOffset); }

    private void setClock(LocalDateTime t) { clockOffset = Duration.between(LocalDateTime.now(), t); }

    private void format() {
        stopRecording();
        for (String d : new String[]{movieDir, emergencyDir, photoDir, "SD/Parking"})
            for (File f : allFiles(new File(root, d))) if (isMedia(f) || f.getName().endsWith(".NMEA")) f.delete();
    }

    private boolean deleteMedia(File f) {
        if (!isMedia(f) || !f.delete()) return false;
        String n = f.getName();
        new File(f.getParentFile(), n.substring(0, n.lastIndexOf('.')).replace("B-", "A-") + ".NMEA").delete();
        return true;
    }

    // ------------------------------------------------------------------ files

    /** Writes the stand-in's own media when rootDir has none yet. */
    private synchronized void seedFiles() throws IOException {
        if (new File(root, movieDir).isDirectory()) return;
        LocalDateTime t = cameraNow().minusHours(2);
        writeClip(movieDir, t, 60);
        writeClip(movieDir, t.plusMinutes(3), 60);
        writeClip(emergencyDir, t.plusMinutes(10), 10);
        writePhoto(t.plusMinutes(20), "F");
        writePhoto(t.plusMinutes(21), "R");
        if (family == Family.MSTAR) for (String side : new String[]{"F", "R"}) sideDir("SD/Parking", side).mkdirs();
    }

    /** Ly names 2024_0101_120000_001F / ..R in one folder; MStar 20240101_120000_A-001 in F/, ..B-001 in R/. */
    private String baseName(LocalDateTime t, int n, String side) {
        return family == Family.LY ? String.format("%s_%03d%s", t.format(DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss")), n, side)
                : String.format("%s_%s-%03d", t.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")), side.equals("F") ? "A" : "B", n);
    }

    private File sideDir(String dir, String side) { return family == Family.LY ? new File(root, dir) : new File(root, dir + "/" + side); }

    /** Front and rear movie of the given length, each with its NMEA track (the rear one under the "A-" name the app asks for). */
    private void writeClip(String dir, LocalDateTime start, int seconds) throws IOException {
        int n = ++counter;
        for (String side : new String[]{"F", "R"}) {
            File d = sideDir(dir, side);
            d.mkdirs();
            String base = baseName(start, n, side);
            write(new File(d, base + ".MP4"), movieBytes(seconds), start);
            write(new File(d, base.replace("B-", "A-") + ".NMEA"), nmea(start, seconds).getBytes(StandardCharsets.US_ASCII), start);
        }
    }

    private void takePhoto() throws IOException { writePhoto(cameraNow(), cameraId == 1 ? "R" : "F"); }

    private void writePhoto(LocalDateTime t, String side) throws IOException {
        File f = new File(sideDir(photoDir, side), baseName(t, ++counter, side) + ".JPG");
        f.getParentFile().mkdirs();
        write(f, jpeg(320, 240, f.getName(), null), t);
    }

    private static void write(File f, byte[] data, LocalDateTime time) throws IOException {
        Files.write(f.toPath(), data);
        f.setLastModified(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    private static LocalDateTime timeOf(File f) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()); }

    private static boolean isMedia(File f) {
        String n = f.getName().toUpperCase(Locale.ROOT);
        return n.endsWith(".MP4") || n.endsWith(".MOV") || n.endsWith(".TS") || n.endsWith(".JPG");
    }

    /** Media files under the given dirs of rootDir, newest first. */
    private List<File> mediaFiles(String... dirs) {
        List<File> out = new ArrayList<>();
        for (String d : dirs) for (File f : allFiles(new File(root, d))) if (isMedia(f)) out.add(f);
        out.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        return out;
    }

    private static List<File> allFiles(File dir) {
        File[] list = dir.listFiles();
        if (list == null) return Collections.emptyList();
        List<File> out = new ArrayList<>();
        for (File f : list) if (f.isDirectory()) out.addAll(allFiles(f)); else out.add(f);
        return out;
    }

    private long usedBytes() { return allFiles(root).stream().mapToLong(File::length).sum(); }

    /** An ISO-BMFF "ftyp" box followed by a "free" box: 1 KiB per second of footage. */
    private static byte[] movieBytes(int seconds) {
        byte[] b = new byte[Math.max(64, seconds * BYTES_PER_SECOND)];
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, b, 0, 24);
        int free = b.length - 24;
        b[24] = (byte) (free >>> 24); b[25] = (byte) (free >>> 16); b[26] = (byte) (free >>> 8); b[27] = (byte) free;
        b[28] = 'f'; b[29] = 'r'; b[30] = 'e'; b[31] = 'e';
        return b;
    }

    /** One $GPRMC sentence per second, driving north-east from 48°08'N 11°34'E at 36 knots. */
    private static String nmea(LocalDateTime start, int seconds) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Math.max(1, seconds); i++) {
            LocalDateTime t = start.plusSeconds(i);
            String body = String.format(Locale.ROOT, "GPRMC,%s.00,A,%09.4f,N,%010.4f,E,36.0,45.0,%s,,,A",
                    t.format(DateTimeFormatter.ofPattern("HHmmss")), 4808.0 + i * 0.0070, 1134.0 + i * 0.0105, t.format(DateTimeFormatter.ofPattern("ddMMyy")));
            int cs = 0;
            for (char c : body.toCharArray()) cs ^= c;
            b.append('$').append(body).append(String.format("*%02X\r\n", cs));
        }
        return b.toString();
    }

    /** A small JPEG: the source image scaled, or colour blocks derived from the name. */
    private static byte[] jpeg(int w, int h, String name, BufferedImage src) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (src != null) {
            g.drawImage(src, 0, 0, w, h, null);
        } else {
            int seed = name.hashCode();
            g.setColor(new Color(seed & 0xFFFFFF));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(~seed & 0xFFFFFF));
            g.fillRect(w / 4, h / 4, w / 2, h / 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hms(long s) { return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60); }

    private static int parseInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    private static void closeQuietly(java.io.Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }
}
