/*
 * Parses a JSON update release description and checks it against the installed package, keeping
 * the accepted values in final fields. The constructor reads every field with strict type checks,
 * tests all limits in one condition and builds the note list last. Any failure throws before the
 * object exists, so no half-filled release is ever produced. requiredFor then compares the parsed
 * version code with the installed one.
 */
package fr.dalroza.tv.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpdateRelease {
    static final String ORIGIN = "https://updates.example/";
    static final String MOBILE = "fr.laformule.client.ui";
    static final String TV = "fr.laformule.client.television";
    static final long MAX_APK_BYTES = 256L * 1024L * 1024L;

    /**
     * Maps one of the two known package names to a channel word. Any other value, null included,
     * throws IllegalArgumentException.
     */
    static String channel(String value) {
        if (MOBILE.equals(value)) return "mobile";
        if (TV.equals(value)) return "television";
        throw new IllegalArgumentException("Édition inconnue");
    }

    final String packageName;
    final long code;
    final String versionName;
    final List<String> notes;
    final String file;
    final long bytes;
    final String sha256;
    final boolean critical;

    UpdateRelease(String body, String installedPackage) throws JSONException {
        JSONObject object = new JSONObject(body);
        packageName = string(object.get("packageName"), "packageName");
        code = integer(object, "versionCode");
        // critical is optional and defaults to false. When present it must be a JSON boolean, so a
        // quoted "true" is rejected.
        Object criticalValue = object.has("critical") ? object.get("critical") : Boolean.FALSE;
        if (!(criticalValue instanceof Boolean)) {
            throw new JSONException("Type invalide : critical");
        }
        critical = (Boolean) criticalValue;
        versionName = string(object.get("versionName"), "versionName");
        file = string(object.get("apk"), "apk");
        bytes = integer(object, "bytes");
        // Lower-casing before the hex pattern lets upper-case digests pass the 64-character check.
        sha256 = string(object.get("sha256"), "sha256").toLowerCase(Locale.ROOT);
        JSONArray array = object.getJSONArray("notes");
        // Called only for its check. An unknown installed package throws IllegalArgumentException
        // here, and only after the JSON fields were read.
        channel(installedPackage);
        // The file name needs 1 to 181 characters before .apk, starting with a letter or digit.
        // Example: a 300 MiB file gives bytes 314572800, above MAX_APK_BYTES of 268435456, so
        // valid is false.
        boolean valid = installedPackage.equals(packageName)
                && code > 0
                && !versionName.trim().isEmpty()
                && versionName.length() <= 80
                && file.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,180}\\.apk")
                && sha256.matches("[a-f0-9]{64}")
                && bytes > 0
                && bytes <= MAX_APK_BYTES
                && array.length() > 0
                && array.length() <= 30;
        if (!valid) throw new JSONException("Version invalide");
        List<String> safeNotes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each note must be a string. It is trimmed, then kept only when it is 1 to 700
            // characters long.
            String note = string(array.get(i), "notes").trim();
            if (note.isEmpty() || note.length() > 700) throw new JSONException("Notes invalides");
            safeNotes.add(note);
        }
        notes = Collections.unmodifiableList(safeNotes);
    }

    /**
     * Strictly greater: code 42 over installed 41 gives true, and equal codes give false.
     */
    boolean requiredFor(long installed) { return code > installed; }

    private static long integer(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        // Only numbers read as Integer or Long are accepted, so a quoted "5" fails for versionCode
        // and bytes.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException("Type invalide : " + key);
        }
        return ((Number) value).longValue();
    }

    private static String string(Object value, String key) throws JSONException {
        if (value instanceof String) return (String) value;
        throw new JSONException("Type invalide : " + key);
    }
}
