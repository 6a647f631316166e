package net.landezo.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** A web server on 127.0.0.1 for the tests: streams, track info and pings. */
public class LocalServer implements AutoCloseable {
    /**
     * Handlers add to these lists on server threads while tests read them, hence copy-on-write
     * lists.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> acceptEncodings = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool()); // a live stream holds its thread
        server.start();
    }

    /** Serves {@code body} with {@code status} at {@code path}; returns its URL. */
    public String serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            // For HttpServer, -1 means no body and 0 means chunked, so an empty body must send -1.
            respond(exchange, status, contentType, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) {
                // the player closed the stream
            }
        });
        return url(path);
    }

    /**
     * Serves an endless MP3 stream at {@code path}, as a radio server does: chunked, with no length,
     * a 15-second burst and then one second of audio each second. Returns its URL.
     */
    public String live(String path) {
        server.createContext(path, exchange -> {
            respond(exchange, 200, "audio/mpeg", 0); // 0: chunked
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mp3(15));
                while (true) {
                    out.write(mp3(1));
                    out.flush();
                    // The stream never ends; it stops only when the player closes the connection
                    // or the thread is interrupted.
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException ignored) {
                // the player closed the stream
            }
        });
        return url(path);
    }

    private void respond(HttpExchange exchange, int status, String contentType, long length) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        // Null when the client sent no Accept-Encoding.
        acceptEncodings.add(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, length);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): {@code seconds} long. */
    public static byte[] mp3(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 38 frames per second, since 44,100 / 1,152 samples per frame is about 38.3. For example,
        // 60 seconds is 2,280 frames.
        for (int i = 0; i < seconds * 38; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
