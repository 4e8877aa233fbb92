/*
 * Fetches a small JSON update policy and downloads, resumes and checks the archive an
 * UpdateRelease describes. prepare keeps one finished archive and at most one partial file, named
 * after the expected SHA-256, in an "updates" folder under the app's files. It resumes that
 * partial file with an HTTP range request. Before renaming it to the final archive, it requires
 * the exact byte count, a matching digest and a passing verifyIdentity. All requests share one
 * OkHttp client that refuses redirects, and both fetchPolicy and prepare block on the network.
 */
package fr.dalroza.tv.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class UpdateFiles {
    private final Context app;
    /**
     * Because redirects are not followed, a 3xx answer fails the status checks below. The 8 s and
     * 22 s limits apply to each connect and each read, not to a whole transfer.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(22, TimeUnit.SECONDS).build();
    UpdateFiles(Context context) { app = context; }

    /**
     * A 12-second call timeout bounds the whole request, including reading the body.
     */
    String fetchPolicy() throws IOException { return fetchPolicy(12); }
    /**
     * The changing check parameter and the no-cache header make each request distinct, so a cache
     * should not return an older policy.
     */
    String fetchPolicy(int seconds) throws IOException {
        Request request = new Request.Builder()
                .url("https://updates.example/updates/" + UpdateRelease.channel(app.getPackageName()) + ".json?check=" + System.currentTimeMillis())
                .header("Cache-Control", "no-cache").build();
        // newBuilder shares the client's pool and settings and only adds a call timeout for this
        // one exchange.
        try (Response response = client.newBuilder().callTimeout(seconds, TimeUnit.SECONDS).build().newCall(request).execute();
             InputStream input = body(response).byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The size is tested before each write, so a body over 65 536 bytes fails without
                // being buffered in full.
                if (output.size() + read > 64 * 1024) throw new IOException("Manifeste trop grand");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Only an exact 200 with a body passes. The caller's try-with-resources closes the response.
     */
    private static ResponseBody body(Response response) throws IOException {
        if (response.code() != 200 || response.body() == null) throw new IOException("Réponse indisponible");
        return response.body();
    }

    /**
     * Reports whole-number percentages to progress on the download thread. An existing release.apk
     * with the right size and digest is reused, but its identity is still checked.
     */
    File prepare(UpdateRelease update, IntConsumer progress) throws Exception {
        File directory = new File(app.getFilesDir(), "updates");
        // The second isDirectory accepts a folder that another thread created while mkdirs was
        // failing.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("Stockage indisponible");
        File apk = new File(directory, "release.apk");
        if (apk.length() == update.bytes && hasDigest(apk, update.sha256)) { verifyIdentity(apk, update); return apk; }
        File partial = new File(directory, update.sha256 + ".part");
        File[] old = directory.listFiles((ignored, name) -> name.endsWith(".part") && !name.equals(partial.getName()));
        // listFiles gives null on an I/O error, and then nothing is deleted.
        if (old != null) for (File item : old) item.delete();
        // length() is 0 when the file is missing, so a first download starts at offset 0.
        long offset = partial.length();
        // A partial file longer than the release cannot be a prefix of it, so it is dropped and
        // the download restarts.
        if (offset > update.bytes) { Files.deleteIfExists(partial.toPath()); offset = 0; }
        // When offset equals update.bytes, nothing is downloaded and the file goes straight to the
        // digest check.
        if (offset < update.bytes) {
            Request.Builder request = new Request.Builder()
                    .url("https://updates.example/" + update.file)
                    .header("Accept-Encoding", "identity");
            // For example, with 1 000 000 bytes already saved, the header is bytes=1000000-.
            if (offset > 0) request.header("Range", "bytes=" + offset + "-");
            try (Response response = client.newCall(request.build()).execute()) {
                // On 416 the server refused the range, so the partial file is removed and the next
                // attempt starts from zero.
                if (response.code() == 416) { Files.deleteIfExists(partial.toPath()); throw new IOException("Reprise indisponible, réessayez"); }
                boolean resuming = response.code() == 206;
                if (response.body() == null || (!resuming && response.code() != 200)) throw new IOException("Téléchargement indisponible");
                // If the Content-Range does not match this offset and total, the partial file is
                // discarded rather than having bytes appended at the wrong position.
                if (resuming && !DownloadRange.matches(response.header("Content-Range"), offset, update.bytes)) {
                    Files.deleteIfExists(partial.toPath()); throw new IOException("Plage de téléchargement inattendue");
                }
                // received counts the whole file, so the percentages include bytes saved by
                // earlier attempts.
                long received = resuming ? offset : 0;
                // A full (200) response restarts the file; only a partial (206) one is appended.
                try (InputStream input = response.body().byteStream(); FileOutputStream output = new FileOutputStream(partial, resuming)) {
                    byte[] buffer = new byte[65536]; int percent = -1;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        received += read;
                        // The check comes before the write, so the file never grows past the
                        // expected size.
                        if (received > update.bytes) { Files.deleteIfExists(partial.toPath()); throw new IOException("Taille incorrecte"); }
                        output.write(buffer, 0, read);
                        // For example, 1 500 000 of 3 000 000 bytes gives 50. progress is called
                        // only when this integer changes.
                        int value = (int) (100 * received / update.bytes);
                        if (value != percent) { percent = value; progress.accept(percent); }
                    }
                    // A stream that ends early keeps the partial file, so the next call resumes
                    // from where it stopped.
                    if (received != update.bytes) throw new IOException("Téléchargement interrompu");
                }
            }
        }
        // The digest is checked even when nothing was downloaded. A mismatching file is deleted,
        // so the next call starts over.
        if (!hasDigest(partial, update.sha256)) { Files.deleteIfExists(partial.toPath()); throw new IOException("Empreinte incorrecte"); }
        // An identity failure also removes the partial file and rethrows the original error.
        try { verifyIdentity(partial, update); } catch (Exception error) { Files.deleteIfExists(partial.toPath()); throw error; }
        // Where the filesystem allows an atomic move, release.apk is always either the old file or
        // the complete new one. Otherwise a plain replacing move is used.
        try { Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        return apk;
    }

    /**
     * Streams the file through SHA-256 and compares the result as lowercase hex. An expected value
     * written in uppercase never matches.
     */
    static boolean hasDigest(File file, String expected) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        byte[] bytes = digest.digest(); StringBuilder value = new StringBuilder(64);
        // Each byte gives two hex digits, high nibble first: 0x3A becomes "3a".
        for (byte byteValue : bytes) value.append(Character.forDigit((byteValue & 0xff) >> 4, 16)).append(Character.forDigit(byteValue & 0x0f, 16));
        return expected.contentEquals(value);
    }

    /**
     * From API 28 the long version code is used; older systems only have the int versionCode.
     */
    static long code(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    /**
     * From API 28 the signers come from signingInfo, and the result is null when that is absent;
     * older systems return the signatures array as stored.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        return info.signatures;
    }

    // The archive must be a newer build of this same package, signed by the same certificates.
    private void verifyIdentity(File file, UpdateRelease update) throws Exception {
        PackageManager manager = app.getPackageManager();
        // API 28 and later get both flags so that signingInfo is filled; older systems only know
        // GET_SIGNATURES.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(app.getPackageName(), flags);
        // The archive is parsed without being installed, and the result is null when the file
        // cannot be parsed as a package.
        PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), flags);
        // The archive's code must equal the release's code and be strictly above the installed
        // one. With 41 installed, 42 passes and 41 fails.
        if (archive == null || !installed.packageName.equals(archive.packageName)
                || !Objects.equals(update.versionName, archive.versionName)
                || code(archive) != update.code || code(archive) <= code(installed)) {
            throw new IOException("Version incompatible");
        }
        Signature[] current = signers(installed), fetched = signers(archive);
        // Signers are compared as sets, so order and duplicates do not matter. A missing or empty
        // list on either side is always rejected.
        if (current == null || current.length == 0 || fetched == null || fetched.length == 0
                || !new HashSet<>(Arrays.asList(current)).equals(new HashSet<>(Arrays.asList(fetched)))) {
            throw new IOException("Signature incorrecte");
        }
    }
}
