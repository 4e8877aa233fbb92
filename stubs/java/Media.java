/*
 * Helper of the IPTV provider stand-in (ProviderStub): makes the media it serves. Stream files are
 * WAV audio (16-bit mono PCM, 8 kHz) lasting the item's duration from the data file, holding a tone
 * whose pitch is derived from the item id; the player sniffs the container, so the URL extension
 * (.ts for live) does not matter. Images are plain solid PNGs whose colour is derived from the
 * image path.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class Media {
    private static final int RATE = 8000;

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
        double pitch = 220 + Math.floorMod(id.hashCode(), 440);
        for (int i = 0; i < samples; i++) {
            out.putShort((short) (Math.sin(2 * Math.PI * pitch * i / RATE) * 8000));
        }
        return out.array();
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
