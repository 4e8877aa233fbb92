/*
 * Turns a Java failure into a small JSON crash record and packs a JSON text into a one-entry ZIP.
 * SupportReports saves the crash record and later embeds it in a report, whose JSON text passes
 * through zip before upload.
 */
package fr.dalroza.tv.support;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the crash summary and the ZIP sent to support. */
public final class ReportData {
    /**
     * Parallel arrays: ISSUES[i] is the stored code for the menu entry LABELS[i], so both must
     * keep the same length and order.
     */
    static final String[] ISSUES = {"recherche", "lecture", "bouquet", "autre"};
    static final String[] LABELS = {"Recherche de films ou de séries",
            "Lecture d’un film ou d’une chaîne", "Ouverture du bouquet", "Autre problème"};
    private ReportData() {}

    static JsonObject crash(Throwable throwable, int app, long now) {
        JsonObject data = new JsonObject();
        data.addProperty("minute", now);
        data.addProperty("version", app);
        Throwable cause = throwable;
        // Follows at most five cause links toward the deepest cause and stops at a
        // self-referencing cause, so a cycle cannot loop forever.
        for (int i = 0; i < 5 && cause.getCause() != null && cause.getCause() != cause; i++) cause = cause.getCause();
        // Only these well-known class names are kept; every other type is recorded as Other.
        String type = switch (cause.getClass().getSimpleName()) {
            case "RuntimeException", "NullPointerException", "IllegalStateException",
                    "IllegalArgumentException", "IndexOutOfBoundsException", "OutOfMemoryError" -> cause.getClass().getSimpleName();
            default -> "Other";
        };
        data.addProperty("type", type);
        JsonArray frames = new JsonArray();
        for (StackTraceElement frame : cause.getStackTrace()) {
            String method = frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber();
            // Keeps only frames from the app's own packages, of the form package.Class.method:line
            // and at most 180 characters, so library and platform frames are dropped.
            if (method.length() <= 180 && method.matches("fr\\.dalroza\\.tv\\.(?:[A-Za-z_$][\\w$]*\\.){1,10}[A-Za-z_$][\\w$]*:-?\\d{1,6}")) frames.add(method);
            if (frames.size() == 6) break;
        }
        data.add("frames", frames);
        return data;
    }

    static byte[] zip(String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            CRC32 crc = new CRC32(); crc.update(bytes);
            ZipEntry entry = new ZipEntry("diagnostic.json");
            // A STORED entry needs size, compressed size and CRC before putNextEntry; for a
            // 300-byte text both sizes are 300.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(bytes.length); entry.setCompressedSize(bytes.length); entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(bytes);
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
