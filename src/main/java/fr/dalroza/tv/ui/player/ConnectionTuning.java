/*
 * Counts playback stalls and keeps a video height ceiling for the chosen connection profile. Two
 * stalls within a minute step the ceiling down to the next lower available height, and a minute of
 * uninterrupted playback steps it back up. Callers report playing, interruptions and buffering
 * with a clock time. select resets the ceiling to the profile's starting height and clears both
 * timers, but it keeps the stall count.
 */
package fr.dalroza.tv.ui.player;

import java.util.List;

final class ConnectionTuning {
    enum Profile {
        MOBILE("Mobile", 720), HOTSPOT("Partage de connexion", 1080), MAX("Qualité maximale", 2160);

        final String label;
        final int initialHeight;

        Profile(String label, int height) {
            this.label = label;
            this.initialHeight = height;
        }
    }

    static final long WINDOW_MS = 60_000L;

    private Profile profile;
    private int ceiling;
    private boolean hadPlayback;
    private long previousStall = -1L;
    private int stalls;
    private long uninterruptedSince = -1L;

    ConnectionTuning(Profile profile) {
        select(profile);
    }

    void select(Profile value) {
        profile = value;
        ceiling = value.initialHeight;
        previousStall = -1L;
        uninterruptedSince = -1L;
    }

    Profile profile() {
        return profile;
    }

    int ceiling(int manual) {
        return Math.min(ceiling, VideoQuality.ceiling(manual));
    }

    int stalls() {
        return stalls;
    }

    void interrupt() {
        hadPlayback = false;
        uninterruptedSince = -1L;
    }

    void playing(long now) {
        hadPlayback = true;
        if (uninterruptedSince < 0L) uninterruptedSince = now;
    }

    /**
     * Only a stall that follows playback counts. For example, with heights 480, 720 and 1080
     * available, decoded 1080 and a ceiling of 1080, a repeated stall gives lower 720.
     * previousStall is then cleared, so the next drop needs two more stalls.
     */
    boolean buffering(long now, int decoded, int manual, List<Integer> available) {
        if (!hadPlayback) return false;
        interrupt();
        stalls++;
        boolean repeated = previousStall >= 0L && now - previousStall <= WINDOW_MS;
        previousStall = now;
        if (!repeated || available.size() < 2 || decoded <= 0) return false;
        int current = Math.min(decoded, ceiling(manual));
        int lower = -1;
        for (int height : available) if (height < current) lower = Math.max(lower, height);
        if (lower < 0) return false;
        ceiling = lower;
        previousStall = -1L;
        return true;
    }

    boolean recover(long now, List<Integer> available) {
        // Climbing needs a full WINDOW_MS of playback since the last interruption, and each step
        // restarts that window. HOTSPOT never climbs above 1080.
        if (uninterruptedSince < 0L || now - uninterruptedSince < WINDOW_MS) return false;
        int max = profile == Profile.HOTSPOT ? 1080 : 2160;
        if (ceiling >= max) return false;
        // The first height in list order that is above the ceiling and within the cap wins, so the
        // order of the list decides how far one step climbs.
        for (int height : available) {
            if (height > ceiling && height <= max) {
                ceiling = height;
                uninterruptedSince = now;
                return true;
            }
        }
        return false;
    }
}
