/*
 * Stand-in for a Shoutcast stream server, for the player screens' live-stream items. It streams a
 * placeholder tone (8 kHz, 8-bit mono WAV, 64 kbps) to every listener that connects, and answers
 * /7.html with its live status in the Shoutcast form
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * all computed from its own state.
 *
 * Run: java stubs/server/shoutcast/ShoutcastServer.java [port] (port 8000 by default, which the app's
 * live_stream_url setting names).
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class ShoutcastServer {
    static final int BITRATE_KBPS = 64;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Placeholder tone";

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public ShoutcastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", this::status);
        server.createContext("/", this::stream);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    synchronized String statusLine() {
        // The stream status field is always 1 and the song title is always the fixed placeholder
        // here, whereas a real Shoutcast server reports 0 while no source is connected and gives
        // the title of the track playing.
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                + BITRATE_KBPS + "," + SONG_TITLE;
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] page = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.getResponseHeaders().add("icy-name", "Stand-in stream");
            exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            // Listeners get one generated second of tone repeated without end, not audio relayed
            // from a source encoder as a real Shoutcast server sends.
            byte[] second = tone();
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** A WAV header for a stream of unknown length. */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(-1);
        return header.array();
    }

    /** One second of a 440 Hz tone. */
    private static byte[] tone() {
        byte[] samples = new byte[8000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        return samples;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new ShoutcastServer(port).start();
        System.out.println("Shoutcast stand-in on http://localhost:" + port + "/ (status: /7.html)");
    }
}
