/*
 * Helper of the IPTV provider stand-in (ProviderStub): makes the media it serves. Stream files are
 * WAV audio (16-bit mono PCM, 8 kHz) lasting the item's duration from the data file, holding a tone
 * whose pitch is derived from the item id; the player sniffs the container, so the URL extension
 * (.ts for live) does not matter. An episode whose data gives "intro_at_secs" is an AVI file
 * instead: the same audio beside an MJPEG video track of 25 frames a second (160x90, each key
 * frame listed in an idx1 index, so the player can seek). Its frames are random rectangles drawn
 * with ImageIO; the 100 frames (4 s) from intro_at_secs on are the series' shared intro, the same
 * pictures in every such episode, and every other frame is drawn from the episode id. Images are
 * plain solid PNGs whose colour is derived from the image path.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

final class Media {
    private static final int RATE = 8000;
    private static final int FPS = 25, WIDTH = 160, HEIGHT = 90, INTRO_FRAMES = 100;

    private Media() {}

    static byte[] wav(String id, double seconds) {
        int samples = (int) Math.round(seconds * RATE);
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1)            // PCM
                .putShort((short) 1)            // mono
                .putInt(RATE).putInt(RATE * 2)  // sample rate, byte rate
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) out.putShort(tone(id, i));
        return out.array();
    }

    private static short tone(String id, int sample) {
        double pitch = 220 + Math.floorMod(id.hashCode(), 440);
        return (short) (Math.sin(2 * Math.PI * pitch * sample / RATE) * 8000);
    }

    static byte[] avi(String id, double seconds, long introAt) throws IOException {
        int frames = (int) Math.round(seconds * FPS), first = (int) introAt * FPS, perFrame = RATE / FPS;
        List<byte[]> chunks = new ArrayList<>(), index = new ArrayList<>();
        int offset = 4, largest = 0;  // idx1 offsets count from the "movi" fourcc
        for (int k = 0; k < frames; k++) {
            boolean intro = k >= first && k < first + INTRO_FRAMES;
            byte[] jpeg = jpeg(new Random(intro ? k - first : (id + ":" + k).hashCode() * 31L + 7));
            ByteBuffer audio = ByteBuffer.allocate(perFrame * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < perFrame; i++) audio.putShort(tone(id, k * perFrame + i));
            largest = Math.max(largest, jpeg.length);
            String[] ids = {"00dc", "01wb"};
            byte[][] data = {jpeg, audio.array()};
            for (int track = 0; track < 2; track++) {
                byte[] body = chunk(ids[track], data[track]);
                chunks.add(body);
                index.add(join(ascii(ids[track]), ints(0x10, offset, data[track].length)));  // key frame
                offset += body.length;
            }
        }
        byte[] hdrl = list("hdrl", chunk("avih", ints(1_000_000 / FPS, 0, 0, 0x10, frames, 0, 2, largest, WIDTH, HEIGHT, 0, 0, 0, 0)),
                list("strl", chunk("strh", ascii("vidsMJPG"), ints(0, 0, 0, 1, FPS, 0, frames, largest, 0, 0, 0, WIDTH | HEIGHT << 16)),
                        chunk("strf", ints(40, WIDTH, HEIGHT, 1 | 24 << 16), ascii("MJPG"), ints(WIDTH * HEIGHT * 3, 0, 0, 0, 0))),
                list("strl", chunk("strh", ascii("auds"), ints(0, 0, 0, 0, perFrame, RATE, 0, frames, perFrame * 2, 0, 0, 0, 0)),
                        chunk("strf", ints(1 | 1 << 16, RATE, RATE * 2, 2 | 16 << 16))));
        return chunk("RIFF", ascii("AVI "), hdrl, list("movi", chunks.toArray(new byte[0][])),
                chunk("idx1", index.toArray(new byte[0][])));
    }

    private static byte[] jpeg(Random random) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int shape = 0, shapes = 1 + random.nextInt(40); shape < shapes; shape++) {
            g.setColor(new Color(random.nextInt(0x1000000)));
            g.fillRect(random.nextInt(WIDTH), random.nextInt(HEIGHT), 1 + random.nextInt(WIDTH), 1 + random.nextInt(HEIGHT));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A RIFF chunk: fourcc, little-endian body size, body, and a pad byte to an even length. */
    private static byte[] chunk(String fourcc, byte[]... parts) {
        byte[] body = join(parts);
        return join(ascii(fourcc), ints(body.length), body, new byte[body.length % 2]);
    }

    private static byte[] list(String type, byte[]... children) { return chunk("LIST", ascii(type), join(children)); }

    private static byte[] ascii(String text) { return text.getBytes(StandardCharsets.US_ASCII); }

    private static byte[] ints(int... values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) out.putInt(value);
        return out.array();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] png(String path, int width, int height) throws IOException {
        int hash = path.hashCode();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(64 + (hash & 0x7f), 64 + (hash >> 8 & 0x7f), 64 + (hash >> 16 & 0x7f)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
