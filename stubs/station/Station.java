/*
 * Stand-in for the internet radio station that the app's live-stream and URL tracks point at
 * (http://localhost:8000/stream and /tone.ogg). Not part of the app. JDK only; from the project's
 * root folder:
 *
 *     java stubs/station/Station.java [file.ogg]
 *
 * It serves /stream (the file looped without end, one listener while connected), /tone.ogg (the
 * file itself) and the SHOUTcast status page /7.html, computed from its own state:
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The file defaults to the placeholder tone in src/main/assets; it must be Ogg Vorbis, whose
 * length gives the bitrate. Settings (-D before the file name): station.port (8000), station.max
 * (32 listeners), station.title (the song title).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class Station {

    static byte[] data;
    static long durationMillis;
    static int bitrate;
    static int max = Integer.getInteger("station.max", 32);
    static String title = System.getProperty("station.title", "Placeholder tone");
    static int current;
    static int peak;
    static final Set<String> listeners = new HashSet<>();

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "src/main/assets/Audio345608/playlist_0/tone.ogg";
        data = Files.readAllBytes(Path.of(file));
        durationMillis = oggDurationMillis(data);
        bitrate = (int) Math.round(data.length * 8.0 / durationMillis);
        int port = Integer.getInteger("station.port", 8000);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", Station::stream);
        server.createContext("/tone.ogg", exchange -> send(exchange, "audio/ogg", data));
        server.createContext("/7.html", exchange -> send(exchange, "text/html", statusPage()));
        server.start();
        System.out.println("station on port " + port + ": " + file + ", " + bitrate + " kbps");
    }

    // Vorbis: the last page's granule position (samples) over the identification header's rate.
    static long oggDurationMillis(byte[] ogg) {
        ByteBuffer buffer = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        int header = 27 + (ogg[26] & 0xff);
        if (!new String(ogg, header + 1, 6, StandardCharsets.US_ASCII).equals("vorbis")) {
            throw new IllegalArgumentException("not an Ogg Vorbis file");
        }
        int rate = buffer.getInt(header + 12);
        int last = ogg.length - 4;
        while (!new String(ogg, last, 4, StandardCharsets.US_ASCII).equals("OggS")) {
            last--;
        }
        return buffer.getLong(last + 6) * 1000 / rate;
    }

    static synchronized byte[] statusPage() {
        String line = current + ",1," + peak + "," + max + "," + listeners.size() + "," + bitrate
                + "," + title;
        return ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static synchronized void count(String address, int change) {
        current += change;
        peak = Math.max(peak, current);
        listeners.add(address);
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The file again and again, one file's length apart, until the listener goes.
    static void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        count(address, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(data);
                out.flush();
                Thread.sleep(durationMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the listener has gone
        } finally {
            count(address, -1);
        }
    }
}
