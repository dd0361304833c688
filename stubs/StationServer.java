/*
 * Stand-in for the radio station's server, which can't be had here. It serves what APIManager and
 * ConfigSingleton read: NowPlaying, History, logo.png, the artwork (generated PNG images) and stream
 * (a generated tone as WAV), all computed from stubs/playlist.txt and the clock: each line plays
 * TRACK_SECONDS in turn, round and round.
 * Start from the project's root: java stubs/StationServer.java [port], 8080 unless given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class StationServer {
    static final int TRACK_SECONDS = 30, SAMPLE_RATE = 8000;

    static List<String> playlist = new ArrayList<>();
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String line : Files.readAllLines(Paths.get("stubs", "playlist.txt"), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty()) playlist.add(line.trim());
        base = "http://localhost:" + port + "/";

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                long now = System.currentTimeMillis() / 1000, slot = now / TRACK_SECONDS;
                byte[] body = null;
                String type = "application/json";

                if (path.equals("/NowPlaying")) {
                    body = ("{\"current_track\": " + track(slot, "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/History")) {
                    // The tracks before the current one, newest first.
                    StringBuilder tracks = new StringBuilder();
                    for (int i = 1; i < playlist.size(); i++)
                        tracks.append(i > 1 ? ", " : "").append(track(slot - i, "artwork_url"));
                    body = ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8);
                } else if (path.matches("/art/\\d+\\.png") || path.equals("/logo.png")) {
                    type = "image/png";
                    body = path.equals("/logo.png") ? image(new Color(20, 40, 90))
                            : image(Color.getHSBColor(Integer.parseInt(path.replaceAll("\\D", "")) / (float) playlist.size(), 0.6f, 0.9f));
                } else if (path.equals("/stream")) {
                    type = "audio/wav";
                    body = tone(index(slot), (int) (TRACK_SECONDS - now % TRACK_SECONDS));
                }

                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Station server on " + base + ", " + playlist.size() + " tracks of " + TRACK_SECONDS + " s");
    }

    static int index(long slot) {
        return (int) Math.floorMod(slot, (long) playlist.size());
    }

    static String track(long slot, String artworkKey) {
        String title = playlist.get(index(slot)).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkKey + "\": \"" + base + "art/" + index(slot) + ".png\"}";
    }

    static byte[] image(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** 8-bit mono WAV: a tone of the track's own pitch for the given seconds. */
    static byte[] tone(int index, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        double pitch = 220 + 55 * index;
        for (int i = 0; i < samples; i++) wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE)));
        return wav.array();
    }
}
