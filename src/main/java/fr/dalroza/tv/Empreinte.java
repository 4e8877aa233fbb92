/*
 * Keeps a looped segment as frame times relative to its start, plus frame sizes, and finds where
 * that segment recurs in a frame timeline. learn cuts a fingerprint out of a Frames timeline built
 * from a sorted time-to-size map. valid checks duration, frame count, spacing and size variety.
 * encode and decode round-trip the fingerprint as a versioned sequence of big-endian ints. locate
 * first looks for a chain that matches times within 3 and sizes almost exactly. For long loops it
 * then accepts a single placement whose size ratios stay close to one constant factor.
 */
package fr.dalroza.tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedMap;

/**
 * Frame-size fingerprint of a looped segment, found again in a frame timeline
 * by its timestamps and frame sizes.
 */
final class Empreinte {

    /** Bounds of a fingerprint's duration. */
    static final int MIN = 3_000;
    static final int MAX = 240_000;
    /** Latest accepted end time. */
    static final int LIMIT = 1_200_000;
    /** Largest gap between frames, and largest frame count. */
    private static final int GAP = 140, MAX_N = 30_000;
    static final int MAX_IMAGES = 72_014;

    final int[] time;     // frame times relative to the loop start
    /**
     * Parallel to time: size[k] is the size of the frame at time[k].
     */
    final int[] size;
    /**
     * The loop length b - a. The last frame must lie less than this and within GAP of it.
     */
    final int duration;

    private Empreinte(int[] time, int[] size, int duration) {
        this.time = time;
        this.size = size;
        this.duration = duration;
    }

    /**
     * Learns the frames in [a, b) as a fingerprint. A frame must follow b
     * within GAP, and the result must pass {@link #valid()}.
     */
    static Empreinte learn(Frames frames, int a, int b) {
        if (a < 0 || b > LIMIT) return null;
        final int loop = b - a;
        if (loop < MIN || loop > MAX) return null;
        final int i = frames.from(a);
        // end is the first frame at or after b. That frame must exist so the boundary gap can be
        // checked.
        final int end = frames.from(b);
        if (end == frames.t.length) return null;
        final int n = end - i;
        if (n < 60 || n > MAX_N || frames.t[end] - b > GAP) return null;

        // Example: with a = 10_000 and b = 15_000, frames from time 10_000 up to before 15_000 are
        // copied and shifted to start near 0.
        final int[] t = Arrays.copyOfRange(frames.t, i, end);
        for (int k = 0; k < t.length; k++) t[k] -= a;
        final int[] s = Arrays.copyOfRange(frames.s, i, end);
        Empreinte e = new Empreinte(t, s, loop);
        return e.valid() ? e : null;
    }

    private boolean valid() {
        if (duration < MIN || duration > MAX || time.length < 60
                || time.length > MAX_N) return false;
        final HashSet<Integer> distinct = new HashSet<>();
        int last = -1;
        for (int k = 0; k < time.length; k++) {
            // Times must rise strictly and by at most GAP each step. Since last starts at -1,
            // time[0] is at most 139. Sizes must lie between 1 and 64 MiB.
            if (time[k] <= last || time[k] - last > GAP
                    || size[k] <= 0 || size[k] > 64 * 1024 * 1024) return false;
            // Counting stops at 40, because only reaching 40 distinct sizes matters.
            if (distinct.size() < 40) distinct.add(size[k]);
            last = time[k];
        }
        return distinct.size() >= 40 && last < duration && duration - last <= GAP;
    }

    private static boolean similar(int a, int b) {
        // Example: similar(1000, 1040) allows max(3, 50) = 50 and the difference is 40, so it is
        // true. Long arithmetic keeps the subtraction from overflowing.
        return Math.abs((long) a - b) <= Math.max(3, Math.min(a, b) / 20);
    }

    /**
     * Whether the frames from index p follow this fingerprint's timing and keep
     * a nearly constant size ratio to it.
     */
    private boolean consistent(Frames frames, int p, int a, int e, int e0,
            int[] anchors) {
        final int n = size.length;
        // r is the scale from fingerprint to candidate at the peak frame e0. Only a scale from
        // 0.60 to 1.65 is accepted.
        final double r = (double) frames.s[p + e0] / size[e0];
        if (r < 0.60 || r > 1.65) return false;
        for (final int k : anchors) {
            final double local = (double) frames.s[p + k] / size[k];
            if (Math.abs(local / r - 1) > 0.16) return false;
        }
        double mean = 0, square = 0;
        for (int k = 0; k < n; k++) {
            // Every frame must keep its timing within 3 and its ratio within 18% of r.
            if (Math.abs(frames.t[p + k] - a - time[k]) > 3) return false;
            final double q = (double) frames.s[p + k] / size[k];
            if (Math.abs(q / r - 1) > 0.18) return false;
            mean += q;
            square += q * q;
        }
        mean /= n;
        // The variance of the ratios may be at most 0.1% of the mean squared, so the spread is
        // about 3.2% of the mean at most.
        if (square / n - mean * mean > 0.001 * mean * mean) return false;
        int rough = 0;
        for (int k = 0; k < n; k++) {
            final double q = (double) frames.s[p + k] / size[k];
            final double y = Math.abs(q / mean - 1);
            if (y > 0.10) return false;
            // The e frames at each end allow 8% instead of 10%. More than n/40 frames above 6%
            // also fail.
            if ((k < e || k >= n - e) && y > 0.08) return false;
            if (y > 0.06 && ++rough > n / 40) return false;
        }
        return true;
    }

    private int peak(int from, int to) {
        int high = from, low = from;
        for (int k = from + 1; k < to; k++) {
            if (size[k] > size[high]) high = k;
            if (size[k] < size[low]) low = k;
        }
        // Returns the largest frame in the range only if it exceeds the smallest by more than 45%,
        // giving a distinct reference point.
        return size[high] > size[low] * 1.45 ? high : -1;
    }

    /**
     * Returns the start and end time of this fingerprint in the frames: first
     * an exact frame chain, otherwise, for long loops, the single position whose
     * size ratios stay consistent. Returns null if none or several are found.
     */
    int[] locate(Frames frames) {
        final int n = size.length;
        // Requiring p + n to stay below the length guarantees that the frame after the candidate
        // exists.
        for (int p = 0; p + n < frames.t.length; p++) {
            final int a = frames.t[p] - time[0];
            final int b = a + duration;
            // Quick rejection: the first and last sizes must be similar, and the next frame must
            // arrive between b - 2 and b + GAP.
            if (a < 0 || b > LIMIT || !similar(size[0], frames.s[p])
                    || !similar(size[n - 1], frames.s[p + n - 1])
                    || frames.t[p + n] < b - 2 || frames.t[p + n] > b + GAP) continue;
            int rough = 0;
            int k = 0;
            // Differing sizes are tolerated only if they are similar, more than 400 from either
            // end, and at most n/20 in number.
            while (k < n && Math.abs(frames.t[p + k] - a - time[k]) <= 3) {
                if (size[k] != frames.s[p + k]) {
                    boolean stable = time[k] >= 400 && duration - time[k] > 400
                            && similar(size[k], frames.s[p + k]);
                    if (!stable || ++rough > n / 20) break;
                }
                k++;
            }
            // The first complete chain wins. Its end is clamped to the next frame's time.
            if (k == n) return new int[]{a, Math.min(b, frames.t[p + n])};
        }
        if (duration < 8000 || n < 160) return null;
        // Edge width is the number of frames in 1200 time units, at least 15. Example: n = 2000
        // with duration 20_000 gives 120.
        final int e = Math.max(15, n * 1200 / duration);
        final int e0 = peak(0, e), e1 = peak(n - e, n);
        if (e0 < 0 || e1 < 0) return null;
        final int[] anchors = {0, n - 1, n / 2, n / 4, n * 3 / 4, e, n - 1 - e};
        int[] found = null;
        for (int p = 0; p + n < frames.t.length; p++) {
            final int a = frames.t[p] - time[0];
            final int b = a + duration;
            if (a < 0 || b > LIMIT || frames.t[p + n] < b - 2
                    || frames.t[p + n] > b + GAP
                    || !consistent(frames, p, a, e, e0, anchors)) continue;
            // A second consistent placement makes the match ambiguous, so the result is null.
            if (found != null) return null;
            found = new int[]{a, Math.min(b, frames.t[p + n])};
        }
        return found;
    }

    byte[] encode() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Layout: version 1, duration, count, then time and size pairs, for 12 + 8n bytes.
            out.writeInt(1);
            out.writeInt(duration);
            out.writeInt(size.length);
            for (int k = 0; k < size.length; k++) {
                out.writeInt(time[k]);
                out.writeInt(size[k]);
            }
        }
        return bytes.toByteArray();
    }

    static Empreinte decode(byte[] buffer) throws IOException {
        final DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(buffer));
        if (in.readInt() != 1) return null;
        final int duration = in.readInt();
        final int n = in.readInt();
        // The exact length check rejects truncated or trailing data. Because n is at most MAX_N, n
        // * 8 cannot overflow.
        if (n < 60 || n > MAX_N || buffer.length != 12 + n * 8) return null;
        final int[] t = new int[n], s = new int[n];
        for (int k = 0; k < n; k++) {
            t[k] = in.readInt();
            s[k] = in.readInt();
        }
        Empreinte e = new Empreinte(t, s, duration);
        return e.valid() ? e : null;
    }

    static final class Frames {
        final int[] t, s;

        Frames(SortedMap<Integer, Integer> timeline) {
            // Keys come from a sorted map, so t is strictly ascending, which binarySearch in from
            // needs.
            t = new int[timeline.size()];
            s = new int[t.length];
            int k = 0;
            for (Map.Entry<Integer, Integer> e : timeline.entrySet()) {
                t[k] = e.getKey();
                s[k++] = e.getValue();
            }
        }

        int from(int time) {
            final int i = Arrays.binarySearch(t, time);
            // Gives the index of the first frame at or after time, or t.length if there is none.
            return i < 0 ? -1 - i : i;
        }
    }
}
