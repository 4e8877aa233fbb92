/*
 * Keeps catalogue pages and verified sections as files in a per-scope subdirectory, sharing one 64
 * MiB budget across that directory. Pages arrive either through parseAndSave or through load,
 * which can resume an interrupted download with an HTTP Range request guarded by a saved ETag.
 * Both paths parse while copying the body to a temporary file, then atomically rename it over the
 * page only when parsing found no invalid entries. restore and verifiedSection read cached copies
 * back and delete any that fail validation.
 */
package fr.dalroza.tv.data.repository;

import com.google.gson.Gson;

import fr.dalroza.tv.data.remote.AtelierChecks;
import fr.dalroza.tv.data.remote.CatalogImport;
import fr.dalroza.tv.data.remote.CatalogRecovery;
import fr.dalroza.tv.utils.SourceScope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.ResponseBody;

import retrofit2.Response;

/** Cache disque des pages et sections de bouquet. */
final class BouquetPageCache {
    /**
     * Turns a character stream into a Section; every cached or downloaded body goes through it,
     * and callers check the returned invalid count before persisting.
     */
    interface Parser {
        CatalogImport.Section read(Reader reader) throws IOException;
    }

    /**
     * Performs the page request; load passes null for both arguments when downloading from
     * scratch, otherwise a "bytes=N-" range and the saved ETag for If-Range.
     */
    interface Transport {
        Response<ResponseBody> open(String range, String ifRange) throws IOException;
    }

    /**
     * 6 × 60 × 60 000 ms, that is six hours; sections currently expire after the same delay.
     */
    static final long TTL = 6L * 60L * 60_000L;
    private static final long SECTION_TTL = 6L * 60L * 60_000L;
    /**
     * 2 MiB budget for one page saved through parseAndSave, while MAX_PAGE (32 MiB) caps pages
     * taken through load and section files.
     */
    private static final long PAGE_BYTES = 2L << 20;
    private static final long TOTAL_BYTES = 64L << 20;
    private static final long MAX_PAGE = 32L << 20;

    private final File directory;

    /**
     * Besides creating this scope's directory, sweeps every sibling scope under root: a file is
     * deleted when it has reached its TTL, ends with ".part", or has a modification time in the
     * future (negative age).
     */
    BouquetPageCache(File root, String scope, long now) {
        directory = new File(root, scope);
        directory.mkdirs();
        File[] scopes = root.listFiles();
        if (scopes == null) return;
        for (File candidate : scopes) {
            File[] files = candidate.listFiles();
            if (files == null) continue;
            for (File file : files) {
                long age = now - file.lastModified();
                long ttl = file.getName().endsWith(".section") ? SECTION_TTL : TTL;
                if (age >= ttl || file.getName().endsWith(".part") || age < 0) file.delete();
            }
            // File.delete only removes empty directories, so another scope's folder disappears
            // only once the sweep has emptied it.
            if (!candidate.equals(directory)) candidate.delete();
        }
    }

    File page(String type, String categoryId) {
        return new File(directory, SourceScope.key(type, categoryId));
    }

    /**
     * Returns null without deleting when the file is not fresh or exceeds MAX_PAGE; a parse error
     * or a nonzero invalid count deletes the file so it is not retried.
     */
    CatalogImport.Section restore(File page, Parser parser) {
        if (!AtelierChecks.fresh(page) || page.length() > MAX_PAGE) return null;
        try (Reader reader = Files.newBufferedReader(page.toPath(), StandardCharsets.UTF_8)) {
            CatalogImport.Section s = parser.read(reader);
            if (s.invalid == 0) return s;
        } catch (IOException | RuntimeException ignored) {
        }
        page.delete();
        return null;
    }

    /**
     * Always passes a null validator, so a failed transfer here is never kept for resuming.
     */
    CatalogImport.Section parseAndSave(File page, ResponseBody body, Parser parser)
            throws IOException {
        File part = new File(directory, page.getName() + ".part");
        File validator = new File(directory, page.getName() + ".etag");
        // The page's own copies are excluded from the usage total so replacing it does not count
        // twice; with 63 MiB used elsewhere, allowed = min(2 MiB, 1 MiB) = 1 MiB.
        long allowed = Math.min(PAGE_BYTES, TOTAL_BYTES - usedExcept(page, part, validator));
        return parseFresh(page, part, validator, body, parser, body.contentLength(), allowed, null);
    }

    /**
     * Sums the lengths of every entry in the scope directory except the given files; an unreadable
     * directory counts as zero.
     */
    private long usedExcept(File... ignored) {
        File[] files = directory.listFiles();
        if (files == null) return 0L;
        long total = 0L;
        for (File f : files) if (!Arrays.asList(ignored).contains(f)) total += f.length();
        return total;
    }

    /**
     * Accepts the file only when its type matches the request, coverage was verified, nothing was
     * invalid and both lists are present; anything else is deleted.
     */
    CatalogImport.Section verifiedSection(String type) {
        File file = new File(directory, type + ".v3.section");
        if (!AtelierChecks.fresh(file) || file.length() > MAX_PAGE) return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            CatalogImport.Section section = new Gson().fromJson(reader, CatalogImport.Section.class);
            if (section != null && type.equals(section.type)
                    && section.coverageVerified && section.invalid == 0
                    && section.categories != null && section.streams != null) return section;
        } catch (IOException | RuntimeException ignored) {
        }
        file.delete();
        return null;
    }

    void saveSection(CatalogImport.Section section) {
        // Only complete, verified sections are written, which matches what verifiedSection later
        // accepts.
        if (!section.coverageVerified || section.invalid != 0) return;
        File target = new File(directory, section.type + ".v3.section");
        File temp = new File(directory, section.type + ".v3.section.part");
        long allowed = Math.min(MAX_PAGE, TOTAL_BYTES - usedExcept(target, temp));
        if (allowed <= 0) return;
        try {
            // Counts bytes as Gson writes them and throws once the budget would be passed, so an
            // oversized section aborts into the catch and its temporary file is removed.
            try (Writer writer = new OutputStreamWriter(new FilterOutputStream(new FileOutputStream(temp)) {
                long written;
                @Override public void write(byte[] data, int offset, int length) throws IOException {
                    if (written + length > allowed) throw new IOException("Limite de cache");
                    out.write(data, offset, length);
                    written += length;
                }
                @Override public void write(int value) throws IOException {
                    if (written >= allowed) throw new IOException("Limite de cache");
                    out.write(value);
                    written++;
                }
            }, StandardCharsets.UTF_8)) {
                new Gson().toJson(section, writer);
            }
            // Writing to a temporary name and renaming atomically means a reader never sees a
            // half-written section file.
            Files.move(temp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
            temp.delete();
        }
    }

    CatalogImport.Section load(File page, Parser parser, Transport transport) throws IOException {
        File part = new File(directory, page.getName() + ".partial");
        File validator = new File(directory, page.getName() + ".etag");
        String savedValidator = validator.isFile() && validator.length() < 512
                ? new String(Files.readAllBytes(validator.toPath()), StandardCharsets.UTF_8) : "";
        long offset = part.length();
        // Resuming needs bytes already on disk below MAX_PAGE and a saved quoted ETag, since
        // If-Range only honours a strong validator.
        boolean resume = offset > 0 && offset < MAX_PAGE
                && savedValidator.length() > 2 && savedValidator.startsWith("\"")
                && savedValidator.endsWith("\"");

        Response<ResponseBody> response;
        try {
            response = transport.open(resume ? "bytes=" + offset + "-" : null,
                    resume ? savedValidator : null);
        } catch (CatalogRecovery.HttpFailure failure) {
            // A 416 reply means the saved offset no longer fits the resource; the partial data is
            // discarded and the page is requested whole.
            if (!resume || failure.status != 416) throw failure;
            part.delete();
            validator.delete();
            response = transport.open(null, null);
            resume = false;
        }
        ResponseBody body = response.body();
        if (body == null) throw new IOException("Réponse indisponible");
        try {
            boolean remainder = response.code() == 206;
            long expected = body.contentLength();
            // A 200 reply ignores the range and restarts from byte zero, so the old partial and
            // validator are dropped.
            if (!remainder && response.code() != 200) throw new IOException("Réponse de page inattendue");
            if (!remainder) {
                part.delete();
                validator.delete();
                offset = 0;
            } else if (!resume || !savedValidator.equals(response.headers().get("ETag"))
                    || expected <= 0 || expected > MAX_PAGE - offset
                    || !("bytes " + offset + "-" + (offset + expected - 1) + "/" + (offset + expected))
                    .equals(response.headers().get("Content-Range"))) {
                part.delete();
                validator.delete();
                throw new IOException("Reprise de page invalide");
            }
            String received = response.headers().get("ETag");
            // A new ETag is stored only if quoted and short enough to pass the under-512-bytes
            // read check on the next attempt.
            boolean validatorOk = received != null && received.length() > 2
                    && received.length() < 480 && received.startsWith("\"") && received.endsWith("\"");
            // Keeps 1 KiB of headroom under the shared budget and also caps at free disk space
            // plus the bytes already held in the partial file.
            long allowed = Math.min(Math.min(MAX_PAGE, TOTAL_BYTES - 1024L - usedExcept(page, part, validator)),
                    directory.getUsableSpace() + offset);
            if (!remainder) return parseFresh(page, part, validator, body, parser, expected, allowed,
                    validatorOk ? received : null);
            // Rejects a remainder that cannot fit after the existing offset rather than appending
            // part of it.
            if (allowed <= offset || expected > allowed - offset) {
                part.delete();
                validator.delete();
                throw new IOException("Reprise trop grande pour le cache");
            }
            long total = offset;
            try (InputStream source = body.byteStream();
                 FileOutputStream out = new FileOutputStream(part, remainder)) {
                byte[] chunk = new byte[32 * 1024];
                int read;
                boolean exceeded = false;
                while ((read = source.read(chunk)) != -1) { if (Thread.currentThread().isInterrupted()) throw new IOException("Interrompu");
                    total += read;
                    // The chunk that crosses the limit is not written; total already includes it,
                    // and read still holds its length for the replay below.
                    if (total > allowed) {
                        exceeded = true;
                        out.flush();
                        break;
                    }
                    out.write(chunk, 0, read);
                }
                if (exceeded) {
                    // Parse what is on disk, the chunk that did not fit and the rest of the network stream
                    CatalogImport.Section s;
                    // The parser sees one continuous stream, so a page too large to cache is still
                    // returned, though nothing is kept on disk.
                    try (InputStream cached = new FileInputStream(part);
                         InputStream replay = new SequenceInputStream(Collections.enumeration(Arrays.asList(
                                 cached, new ByteArrayInputStream(chunk, 0, read), source)));
                         Reader reader = new InputStreamReader(replay, StandardCharsets.UTF_8)) {
                        s = parser.read(reader);
                    } catch (Throwable e) {
                        part.delete();
                        validator.delete();
                        throw e;
                    }
                    part.delete();
                    validator.delete();
                    return s;
                }
            } catch (IOException e) {
                // With a usable server ETag the partial and validator survive a network failure,
                // allowing another resume from the longer offset.
                if (!validatorOk) {
                    part.delete();
                    validator.delete();
                }
                throw e;
            }
            // Catches a body that ended early; expected is positive here because the 206 checks
            // required it.
            if (expected >= 0 && total != offset + expected) throw new IOException("Réception de page incomplète");
            CatalogImport.Section s;
            try (Reader reader = Files.newBufferedReader(part.toPath(), StandardCharsets.UTF_8)) {
                s = parser.read(reader);
            } catch (RuntimeException | IOException e) {
                part.delete();
                validator.delete();
                throw e;
            }
            // Only a section with no invalid entries replaces the page; the validator is removed
            // either way since the download is complete.
            if (s.invalid == 0) Files.move(part.toPath(), page.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            else part.delete();
            validator.delete();
            return s;
        } finally {
            body.close();
        }
    }

    private CatalogImport.Section parseFresh(File page, File part, File validator, ResponseBody body,
                                             Parser parser, long expected, long allowed, String validatorId)
            throws IOException {
        // Without room, or when the announced length exceeds the budget, the body is parsed
        // straight from the network and nothing is cached.
        if (allowed <= 0 || expected > allowed) return parser.read(body.charStream());
        boolean reusable = false;
        FileOutputStream out;
        try {
            // The validator is written before the partial so that a kept partial always has an
            // ETag for load to resume with.
            if (validatorId != null) Files.write(validator.toPath(), validatorId.getBytes(StandardCharsets.UTF_8));
            out = new FileOutputStream(part);
        } catch (IOException e) {
            part.delete();
            validator.delete();
            return parser.read(body.charStream());
        }
        StreamingCopy spool = new StreamingCopy(body.byteStream(), out, allowed);
        try {
            CatalogImport.Section section;
            try (Reader reader = new InputStreamReader(spool, StandardCharsets.UTF_8)) {
                section = parser.read(reader);
            }
            // A length mismatch is treated as a network failure, which makes the partial eligible
            // to be kept for resuming.
            if (expected >= 0 && spool.total != expected) {
                spool.networkFailed = true;
                throw new IOException("Réception de page incomplète");
            }
            // Closing the copy before the rename flushes the file; a failed close sets
            // exceededBudget and blocks the rename.
            spool.finishCopy();
            if (section.invalid == 0 && !spool.exceededBudget && part.isFile()) {
                try {
                    Files.move(part.toPath(), page.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                    // The parsed in-memory section remains valid; only persistence failed.
                }
            }
            return section;
        } catch (IOException e) {
            // Keep the partial copy for a later resume when only the network failed
            if (validatorId != null && spool.networkFailed
                    && !spool.exceededBudget && spool.total > 0) reusable = true;
            throw e;
        } finally {
            spool.finishCopy();
            // Anything not explicitly marked reusable, including every successful run since the
            // page was already renamed, is cleaned up here.
            if (!reusable || spool.exceededBudget) {
                part.delete();
                validator.delete();
            }
        }
    }

    /**
     * Passes bytes to the parser while copying them to the partial file up to allowed; beyond
     * that, or on a write error, copying stops but reading goes on.
     */
    private static final class StreamingCopy extends FilterInputStream {
        private OutputStream out;
        private final long allowed;
        private final byte[] one = new byte[1];
        long total;
        boolean exceededBudget;
        boolean networkFailed;

        StreamingCopy(InputStream source, OutputStream out, long allowed) {
            super(source);
            this.out = out;
            this.allowed = allowed;
        }

        @Override
        public int read(byte[] data, int offset, int length) throws IOException {
            // Checked on each read so an interrupted thread stops a long parse instead of draining
            // the body.
            if (Thread.currentThread().isInterrupted()) throw new IOException("Interrompu");
            int read;
            try {
                read = in.read(data, offset, length);
            } catch (IOException error) {
                // Distinguishes source failures from local write failures, which only disable the
                // copy.
                networkFailed = true;
                throw error;
            }
            if (read > 0) {
                total += read;
                if (out != null) {
                    try {
                        if (total <= allowed) out.write(data, offset, read);
                        else disableCopy();
                    } catch (IOException ignored) {
                        disableCopy();
                    }
                }
            }
            return read;
        }

        @Override
        public int read() throws IOException {
            // Routes single-byte reads through the counting path so total and the copy stay
            // consistent.
            return read(one, 0, 1) == -1 ? -1 : one[0] & 255;
        }

        private void disableCopy() {
            exceededBudget = true;
            finishCopy();
        }

        /**
         * Idempotent: out is cleared after the first call, so both the success path and the
         * finally block can call it.
         */
        void finishCopy() {
            if (out == null) return;
            try {
                out.close();
            } catch (IOException ignored) {
                exceededBudget = true;
            } finally {
                out = null;
            }
        }
    }

    /** Supprime le dossier de reprise et son contenu. */
    void completed() {
        // Files are deleted first because File.delete cannot remove a non-empty directory.
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
        directory.delete();
    }

}
