/*
 * Caches one playlist response on disk under its strong ETag. A later load sends that tag and, on
 * a 304 reply, rebuilds the bouquet index from the file instead of downloading the playlist. The
 * file holds the ETag written with writeUTF, followed by the index compressed with gzip as UTF-8
 * text. load reads the tag, calls the transport, then either restores from the file or parses the
 * full body and saves a new checkpoint; any unreadable or oversized file is deleted.
 */
package fr.dalroza.tv.data.repository;

import fr.dalroza.tv.data.remote.CatalogImport;
import fr.dalroza.tv.data.remote.PlaylistBouquets;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.ResponseBody;

import retrofit2.Response;

/** Bounded, strongly-validated local resume for one large playlist response. */
final class PlaylistCheckpoint {
    /**
     * Receives null when no usable checkpoint exists or the checkpoint failed to restore, so the
     * response must then be a full 200.
     */
    interface Transport {
        Response<ResponseBody> open(String etag) throws IOException;
    }

    private final File file;

    PlaylistCheckpoint(File file) {
        this.file = file;
    }

    PlaylistBouquets load(Transport transport) throws IOException {
        return load(transport, null);
    }

    PlaylistBouquets load(Transport transport, Consumer<CatalogImport.Section> ready) throws IOException {
        String etag = null;
        // The 16 MiB cap matches save; a larger file is left unread, and an unreadable header
        // deletes it.
        if (file.isFile() && file.length() <= 16L * 1024L * 1024L) try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            etag = in.readUTF();
        } catch (IOException invalid) {
            file.delete();
        }
        // Weak or malformed tags are never sent.
        if (!strong(etag)) etag = null;
        Response<ResponseBody> response = transport.open(etag);
        if (response.code() == 304) {
            if (response.errorBody() != null) response.errorBody().close();
            String next = response.headers().get("ETag");
            // A 304 is trusted only if a tag was sent and the server's tag is absent or identical;
            // otherwise, or when restoring fails, the file is dropped and the request is repeated
            // without a tag.
            if (etag != null && (next == null || next.equals(etag))) try (DataInputStream in = new DataInputStream(
                    new FileInputStream(file))) {
                // Guards against the file being replaced between the first read and this one.
                if (!etag.equals(in.readUTF())) throw new IOException("Playlist checkpoint changed");
                try (Reader body = new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8)) {
                    return PlaylistBouquets.restoreIndex(body);
                }
            } catch (IOException | RuntimeException invalid) {
                file.delete();
            }
            response = transport.open(null);
        }
        try (ResponseBody body = response.body()) {
            // Anything other than a 200 with a body, including a second 304, fails the load.
            if (body == null || response.code() != 200) {
                if (response.errorBody() != null) response.errorBody().close();
                throw new IOException("Playlist response incomplete");
            }
            // ready, possibly null, receives sections while the body is parsed.
            PlaylistBouquets bouquets = PlaylistBouquets.read(body.charStream(), ready);
            // Keep a checkpoint only for a strong ETag; otherwise drop any stale one.
            String next = response.headers().get("ETag");
            if (strong(next)) save(next, bouquets);
            else file.delete();
            return bouquets;
        }
    }

    private static boolean strong(String etag) {
        // Requires a quoted value of 3 to 479 characters, which rejects weak W/ tags and "" and
        // keeps the header well within writeUTF's length limit.
        return etag != null && etag.length() > 2 && etag.length() < 480
                && etag.startsWith("\"") && etag.endsWith("\"");
    }

    private void save(String etag, PlaylistBouquets bouquets) {
        // Writing to a .part file and moving it atomically means load never reads a half-written
        // checkpoint.
        File temporary = new File(file.getPath() + ".part");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
                out.writeUTF(etag);
                try (Writer gzip = new BufferedWriter(new OutputStreamWriter(
                        new GZIPOutputStream(out), StandardCharsets.UTF_8))) {
                    bouquets.writeIndex(gzip);
                }
            }
            // The same cap as load, so an oversized checkpoint never replaces the file.
            if (temporary.length() <= 16L * 1024L * 1024L) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException ignored) {
            // Checkpoint failures are swallowed, so the bouquets already parsed are still
            // returned.
            temporary.delete();
        } catch (Error fatal) {
            temporary.delete();
            // Errors still propagate after the partial file is removed.
            throw fatal;
        }
    }
}
