/*
 * Serves the folder's files, a looping WAV live stream and a status line built from its own
 * counters. Every listener's stream position comes from one clock started in the constructor, so
 * all clients hear the same point in the rotation.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station's web server, which cannot be had here. It binds 127.0.0.1 and
 * serves the files of its folder (tracks, M3U and PLS playlists), a live stream at /live that
 * plays the folder's WAV tracks in rotation for as long as a client reads it, and the
 * SHOUTcast-style status page /7.html computed from its own state: current, peak and unique
 * listeners counted from real /live connections, the listener limit, the bitrate and the title
 * of the track the stream is on now.
 *
 * Start: java -cp target/classes station.StationServer PORT [FOLDER]   (FOLDER: stubs/station/files)
 */
public final class StationServer {
    /** The tracks are 8 kHz, 8-bit mono WAV: 8000 bytes a second, 64 kbit/s. */
    private static final int BYTES_PER_SECOND = 8000;
    private static final int WAV_HEADER = 44;

    private final File folder;
    private final int maxListeners;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startedAt = System.currentTimeMillis();
    private final List<byte[]> tracks = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final Set<InetAddress> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StationServer(int port, File folder, int maxListeners) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        File[] wavs = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(wavs);
        for (File wav : wavs) {
            byte[] bytes = Files.readAllBytes(wav.toPath());
            tracks.add(Arrays.copyOfRange(bytes, WAV_HEADER, bytes.length));
            titles.add(wav.getName().substring(0, wav.getName().length() - 4).replace('-', ' '));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StationServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/station/files"), 32);
        System.out.println("Station on http://127.0.0.1:" + args[0] + "/");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized int currentListeners() {
        return currentListeners;
    }

    public synchronized int peakListeners() {
        return peakListeners;
    }

    public synchronized int uniqueListeners() {
        return listenerAddresses.size();
    }

    public int maxListeners() {
        return maxListeners;
    }

    public int bitrate() {
        return BYTES_PER_SECOND * 8 / 1000;
    }

    /** The title of the track the live stream is on now. */
    public String currentTitle() {
        long position = streamPosition();
        for (int i = 0; ; i = (i + 1) % tracks.size()) {
            if (position < tracks.get(i).length) {
                return titles.get(i);
            }
            position -= tracks.get(i).length;
        }
    }

    private long streamPosition() {
        long total = 0;
        for (byte[] track : tracks) {
            total += track.length;
        }
        return (System.currentTimeMillis() - startedAt) * BYTES_PER_SECOND / 1000 % total;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                // The second field, stream status, is always 1 here, whereas a SHOUTcast server
                // reports 0 in it while no source is feeding the stream.
                String body = String.format("<html><body>%d,1,%d,%d,%d,%d,%s</body></html>", currentListeners(), peakListeners(),
                        maxListeners, uniqueListeners(), bitrate(), currentTitle());
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                live(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.indexOf('/', 1) >= 0 || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Streams from the station's current position until the client goes away. */
    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            long sent = streamPosition();
            while (!Thread.currentThread().isInterrupted()) {
                long now = streamPosition();
                while (sent != now) {
                    byte[] chunk = chunkAt(sent, now);
                    out.write(chunk);
                    sent = (sent + chunk.length) % totalLength();
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server is stopping.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private long totalLength() {
        long total = 0;
        for (byte[] track : tracks) {
            total += track.length;
        }
        return total;
    }

    /** The bytes from position up to the end of that track or up to end, whichever comes first. */
    private byte[] chunkAt(long position, long end) {
        long start = 0;
        for (byte[] track : tracks) {
            if (position < start + track.length) {
                int from = (int) (position - start);
                long to = end > position && end < start + track.length ? end - start : track.length;
                return Arrays.copyOfRange(track, from, (int) to);
            }
            start += track.length;
        }
        return new byte[0];
    }

    /** A WAV header for a stream of unknown length. */
    private static byte[] wavHeader() {
        byte[] header = new byte[WAV_HEADER];
        put(header, 0, "RIFF");
        putInt(header, 4, 0xFFFFFFFF);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        putInt(header, 24, BYTES_PER_SECOND);
        putInt(header, 28, BYTES_PER_SECOND);
        header[32] = 1;
        header[34] = 8;
        put(header, 36, "data");
        putInt(header, 40, 0xFFFFFFFF);
        return header;
    }

    private static void put(byte[] bytes, int at, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, bytes, at, text.length());
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }
}
