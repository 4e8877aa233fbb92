/*
 * Answers genre and year lookups for movies, series and TV channels from a binary index that is
 * loaded once from a bundled resource. initialize checks the header and the bucket table, then
 * hands the payload to load, which puts it in a mapped temp file or a heap array; ensure runs this
 * lazily on the first read. read turns a key into a value index, either straight from a TMDB-id
 * row or through a SHA-256 hash that lookup searches for, and entry unpacks that index into a
 * 48-bit word. resolve and epg decode the word into comma-separated French genre labels, and
 * resolve rejects matches whose year disagrees with the title or release.
 */
package fr.dalroza.tv;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GenreReference {
    /**
     * Genre names indexed by bit position in a packed entry, from bit 0 to bit 22; resolve decodes
     * only these 23 bits.
     */
    private static final String[] LABELS = {"Action et aventure","Animation","Biographie",
        "Comédie","Documentaire","Drame","Enfants et famille","Fantastique","Guerre",
        "Histoire","Horreur","Musique","Policier","Romance","Science-fiction","Sport",
        "Thriller","Western","Information","Culture","Nature et découverte","Cuisine",
        "Divertissement"};
    /**
     * Written last by initialize, after the offset fields, so a thread that reads it as non-null
     * through this volatile also sees those fields; an empty buffer marks a failed load.
     */
    private static volatile ByteBuffer index;
    private static int movies;
    private static int series;
    private static int values;
    /**
     * Byte offsets into index: table holds values records of 6 bytes, buckets holds 65537
     * cumulative key counts, keys starts the key columns, and count is the number of keys.
     */
    private static int table;
    private static int buckets;
    private static int keys;
    private static int count;
    /**
     * Matches a standalone year from 1880 to 2099; the lookarounds reject digits on either side,
     * so 12019 yields nothing.
     */
    static final Pattern YEAR =
            Pattern.compile("(?<![0-9])((?:18[89]|19[0-9]|20[0-9])[0-9])(?![0-9])");

    public static boolean ready() {
        return index != null && index.capacity() > 0;
    }

    // Reads the index into a temporary mapped file when disk space allows, otherwise into memory.
    // The first key bytes are stored as running deltas and are summed up while loading.
    private static ByteBuffer load(DataInputStream in, int off, int n)
            throws IOException {
        // The key area after off holds n delta-coded high key bytes, n low key words of 4 bytes,
        // then n high and n low value bytes: seven bytes per key.
        int total = off + n * 7;
        File temp = null;
        RandomAccessFile file = null;
        try {
            try {
                temp = File.createTempFile("lf-index-", ".bin");
                boolean disk = temp.getParentFile().getUsableSpace() >
                        total + 4L * 1024 * 1024;
                file = disk ? new RandomAccessFile(temp, "rw") : null;
            } catch (IOException | SecurityException ignored) {
                file = null;
            }
            if (file == null) {
                Runtime rt = Runtime.getRuntime();
                // Heap still obtainable, counted as room to grow plus the free space in the
                // current heap.
                long avail = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
                if (avail < total + 16L * 1024 * 1024) throw new IOException("Mémoire insuffisante");
                byte[] all = new byte[total];
                in.readFully(all);
                // Byte addition wraps mod 256, so the running sum restores each byte; stored
                // deltas 3, 5, 250 become 3, 8, 2.
                for (int i = 1; i < n; i++) all[off + i] += all[off + i - 1];
                return ByteBuffer.wrap(all).asReadOnlyBuffer();
            }
            // Deleting while the file is open leaves it usable through file; if the delete fails,
            // finally retries it after the close.
            if (temp.delete()) temp = null;
            byte[] buf = new byte[64 * 1024];
            // acc carries the running sum across chunk boundaries, because the delta region can
            // span several 64 KiB reads.
            int acc = 0;
            for (int done = 0; done < total; ) {
                int read = Math.min(buf.length, total - done);
                in.readFully(buf, 0, read);
                // Limits i to the part of this chunk that lies in [off, off+n); for chunks outside
                // that range the loop does not run.
                for (int i = Math.max(0, off - done); i < Math.min(read, off + n - done); i++) {
                    acc += buf[i] & 255;
                    buf[i] = (byte) acc;
                }
                file.write(buf, 0, read);
                done += read;
            }
            // The mapping stays valid after finally closes the file, because a mapping does not
            // depend on its channel.
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, total);
        } finally {
            if (file != null) file.close();
            if (temp != null) temp.delete();
        }
    }

    public static synchronized boolean initialize(InputStream input) {
        if (input == null) return false;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(input, 64 * 1024))) {
            // After a successful load this returns true without reading, and the stream is still
            // closed by the try.
            if (ready()) return true;
            if (in.readInt() != 0x4c460214) return false;
            int movieCount = in.readInt();
            int seriesCount = in.readInt();
            int valueCount = in.readInt();
            int keyCount = in.readInt();
            int checkpoint = in.readInt();
            // These caps keep every offset within int range: at worst keyOffset is about 7.9
            // million and the loaded total about 25.4 million bytes.
            if (movieCount < 0 || movieCount > 3000000 || seriesCount < 0 || seriesCount > 600000
                    || valueCount < 2 || valueCount > 0xffff || keyCount < 1 || keyCount > 2500000
                    || checkpoint < keyCount || checkpoint > keyCount + movieCount + seriesCount) {
                return false;
            }
            // Payload order: one 2-byte value index per movie row then per series row, the value
            // table, the bucket limits, then the key columns.
            int tableOffset = (movieCount + seriesCount) * 2;
            int bucketOffset = tableOffset + valueCount * 6;
            int keyOffset = bucketOffset + (65537 * 4);
            ByteBuffer loaded = load(in, keyOffset, keyCount);
            // Any byte after the key area means the sizes do not match, so the file is rejected.
            if (in.read() != -1) return false;
            int previous = 0;
            // Bucket b covers keys limit[b] through limit[b+1]-1; requiring limits that start at
            // 0, never decrease and end at keyCount keeps lookup's binary search inside the key
            // columns.
            for (int bucket = 0; bucket <= 65536; bucket++) {
                int limit = word(loaded, bucketOffset + bucket * 4);
                if (limit < previous || limit > keyCount || (bucket == 0 && limit != 0)) {
                    return false;
                }
                previous = limit;
            }
            if (previous != keyCount) return false;
            movies = movieCount;
            series = seriesCount;
            values = valueCount;
            table = tableOffset;
            buckets = bucketOffset;
            keys = keyOffset;
            count = keyCount;
            index = loaded;
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    private static synchronized void ensure() {
        if (index == null && !initialize(GenreReference.class.getResourceAsStream("/assets/reference114.bin"))) {
            // The empty buffer records the failure, so later reads return 0 at once instead of
            // retrying the resource, and ready stays false.
            index = ByteBuffer.allocate(0);
        }
    }

    /**
     * One digest per thread, because a MessageDigest keeps state between calls.
     */
    private static final ThreadLocal<MessageDigest> digests =
            new ThreadLocal<MessageDigest>() {
                @Override
                protected MessageDigest initialValue() {
                    try {
                        return MessageDigest.getInstance("SHA-256");
                    } catch (Exception error) {
                        throw new IllegalStateException(error);
                    }
                }
            };

    private static long key(byte[] data, int offset) {
        long out = 0L;
        for (int i = 0; i < 8; i++) out = out << 8 | (data[offset + i] & 255L);
        return out;
    }

    /**
     * The first eight bytes of the SHA-256 of the UTF-8 text, read most significant first.
     */
    public static long digest(String text) {
        return key(digests.get().digest(text.getBytes(StandardCharsets.UTF_8)), 0);
    }

    private static int pair(ByteBuffer data, int offset) {
        return data.getShort(offset) & 65535;
    }

    private static int word(ByteBuffer data, int offset) {
        return data.getInt(offset);
    }

    private static long entry(ByteBuffer data, int value) {
        // Index 0, or anything at or past values, means no entry and gives 0, the same result as a
        // missed key.
        if (value <= 0 || value >= values) return 0L;
        int offset = table + value * 6;
        // Each record is 16 high bits followed by 32 low bits, forming a 48-bit value.
        return ((long) pair(data, offset) << 32) | (word(data, offset + 2) & 0xffffffffL);
    }

    public static long read(String key) {
        if (index == null) ensure();
        ByteBuffer data = index;
        if (data.capacity() == 0) return 0L;
        // The 11-character limit allows at most nine digits, so id cannot overflow int.
        if (key.length() > 2 && key.length() <= 11
                && (key.startsWith("M#") || key.startsWith("S#"))) {
            boolean movie = key.charAt(0) == 'M';
            int id = 0;
            for (int i = 2; i < key.length(); i++) {
                int digit = key.charAt(i) - '0';
                if (digit < 0 || digit > 9) return 0L;
                id = id * 10 + digit;
            }
            // Series rows follow all movie rows: with movies=1000, "S#5" reads the row at
            // (5+1000)*2=2010. An id out of range falls through to hashing the whole key.
            if (id < (movie ? movies : series)) {
                int row = (id + (movie ? 0 : movies)) * 2;
                return entry(data, pair(data, row));
            }
        }
        return lookup(data, digest(key));
    }

    static long lookup(ByteBuffer data, long hash) {
        // For hash 0x123456789ABCDEF0 the bucket is 0x1234 and the tail is 0x56789ABCDE; the
        // lowest 8 bits are not compared.
        int bucket = (int) (hash >>> 48);
        int lower = word(data, buckets + bucket * 4);
        int upper = word(data, buckets + bucket * 4 + 4) - 1;
        long tail = (hash >>> 8) & 0xffffffffffL;
        while (lower <= upper) {
            int middle = (lower + upper) >>> 1;
            // The 40-bit stored key joins the byte column at keys with the 4-byte column after it;
            // within a bucket the keys must be ascending for this search.
            long key = ((data.get(keys + middle) & 255L) << 32)
                    | (word(data, keys + count + middle * 4) & 0xffffffffL);
            if (key < tail) {
                lower = middle + 1;
            } else if (key > tail) {
                upper = middle - 1;
            } else {
                int value = ((data.get(keys + count * 5 + middle) & 255) << 8)
                        | (data.get(keys + count * 6 + middle) & 255);
                return entry(data, value);
            }
        }
        return 0L;
    }

    public static String epg(String slug) {
        // Accepts names such as "canal-plus.fr": word characters and hyphens, a dot, then at least
        // two letters.
        if (slug == null || slug.length() < 4 || slug.length() > 90
                || !slug.matches("[a-zA-Z0-9_-]+[.][a-zA-Z]{2}")) return "";
        long value = read("E|" + slug.toLowerCase(Locale.ROOT));
        StringBuilder out = new StringBuilder();
        // Bits 23 to 26 name these extra channel categories, after the 23 shared labels.
        String[] combined = {"Généralistes","Religion","Technologie","Cinéma et séries"};
        for (int bit = 0; bit < 27; bit++) {
            if ((value & (1L << bit)) == 0) continue;
            if (out.length() != 0) out.append(", ");
            out.append(bit < LABELS.length ? LABELS[bit] : combined[bit - LABELS.length]);
        }
        return out.toString();
    }

    private static final Pattern EXACT_YEAR =
            Pattern.compile("(?:18|19|20)[0-9]{2}");

    public static int date(String title, String explicit) {
        if (explicit != null && explicit.length() == 4 && EXACT_YEAR.matcher(explicit).matches()) {
            return Integer.parseInt(explicit);
        }
        if (title == null || title.length() > 350) return 0;
        int value = 0;
        Matcher matcher = YEAR.matcher(title);
        while (matcher.find()) {
            // Years at or near the start of the title, or preceded only by whitespace, are treated
            // as part of the name.
            if (matcher.start() < 2) continue;
            if (title.substring(0, matcher.start()).trim().length() < 1) continue;
            String tail = title.substring(matcher.end()).toLowerCase(Locale.ROOT);
            // Counts a year only when everything after it is separators or release tags: "Dune
            // 2021 MULTI 1080p" gives 2021, "Film 1999 suite" gives 0. The last accepted match
            // wins.
            if (tail.matches("[\\s.\\]\\)\\(\\[|_-]*(?:(?:vf|multi|fr|vostfr|4k|hd|fhd|uhd|1080p|720p|hdr|vo)[\\s.\\]\\)\\(\\[|_-]*)*")) {
                value = Integer.parseInt(matcher.group(1));
            }
        }
        return value;
    }

    public static String resolve(String type, String tmdb, String title,
            String release, String poster) {
        if (!"MOVIE".equals(type) && !"SERIES".equals(type)) return "";
        long value = 0;
        if (tmdb != null && tmdb.matches("[1-9][0-9]{0,8}")) {
            value = read(("MOVIE".equals(type) ? "M#" : "S#") + tmdb);
        }
        if ("MOVIE".equals(type) && poster != null && poster.length() < 600
                && poster.matches("(?i)https?://image\\.tmdb\\.org/t/p/[^/]+/[A-Za-z0-9_-]{18,42}\\.jpg")) {
            // The key is "P" plus the final path segment, slash included; if the TMDB id and the
            // poster lead to different entries, the result is empty.
            long byPoster = read("P" + poster.substring(poster.lastIndexOf('/')));
            if (value == 0) value = byPoster;
            else if (byPoster != 0 && value != byPoster) return "";
        }
        if (value == 0) return "";
        // Bits from 24 upward hold the indexed year, and bits 0 to 22 hold the genres.
        int indexed = (int) (value >>> 24);
        int requested = date(title, release);
        int titleDate = date(title, null);
        // requested falls back to the title year when release is invalid; an indexed 2019 against
        // a release of 2021 differs by 2 and is rejected below.
        if (requested != 0 && titleDate != 0 && titleDate != requested) return "";
        if (indexed != 0 && requested != 0 && Math.abs(indexed - requested) > 1) return "";
        StringBuilder out = new StringBuilder();
        for (int genre = 0; genre < LABELS.length; genre++) {
            if ((value & (1L << genre)) == 0) continue;
            if (out.length() != 0) out.append(", ");
            out.append(LABELS[genre]);
        }
        return out.toString();
    }

}
