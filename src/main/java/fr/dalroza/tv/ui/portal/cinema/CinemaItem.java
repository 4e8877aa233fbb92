/*
 * Holds one immutable catalogue entry, normalising title, id, synopsis, genres and resume times on
 * construction. It derives from those fields a cached `type:id` identity, a kind label, a metadata
 * line, a completed-resume check and a can-open check. The shorter constructors chain down to the
 * full one, filling in zeros, empty strings and false.
 */
package fr.dalroza.tv.ui.portal.cinema;

import java.util.regex.Pattern;

public final class CinemaItem {
    /**
     * `id` and `title` are never null after construction, while `type`, `image`, `year`,
     * `category` and `streamUrl` may be.
     */
    public final String type, id, title, image, year, category, streamUrl;
    public final boolean referenceGenres;
    /** Optional channel synopsis and its source. */
    public final String channelSynopsis, channelSynopsisSource;
    public final String catalogGenres;
    public final int catalogGenreMask;
    public final long resumePositionMs, resumeDurationMs;
    /**
     * Filled on the first `key()` call. Concurrent first calls just build equal strings.
     */
    private transient String mediaKey;
    /**
     * Matches runs of whitespace or Unicode separator characters, such as no-break spaces, so
     * titles can be collapsed to single spaces.
     */
    private static final Pattern SPACES =
            Pattern.compile("[\\s\\p{Z}]+");

    public CinemaItem(String type, String id, String title, String image, String year, String category, String streamUrl) {
        this(type, id, title, image, year, category, streamUrl, 0, 0);
    }

    public CinemaItem(String type, String id, String title, String image, String year, String category, String streamUrl,
                      long resumePositionMs, long resumeDurationMs) {
        this(type, id, title, image, year, category, streamUrl, resumePositionMs,
                resumeDurationMs, 0);
    }

    public CinemaItem(String type, String id, String title, String image, String year, String category, String streamUrl,
                      long resumePositionMs, long resumeDurationMs, int catalogGenreMask) {
        this(type, id, title, image, year, category, streamUrl, resumePositionMs,
                resumeDurationMs, catalogGenreMask, "");
    }

    public CinemaItem(String type, String id, String title, String image, String year, String category, String streamUrl,
                      long resumePositionMs, long resumeDurationMs, int catalogGenreMask, String catalogGenres) {
        this(type, id, title, image, year, category, streamUrl, resumePositionMs,
                resumeDurationMs, catalogGenreMask, catalogGenres, "");
    }

    public CinemaItem(String type, String id, String title, String image, String year, String category, String streamUrl,
                      long resumePositionMs, long resumeDurationMs, int catalogGenreMask, String catalogGenres,
                      String channelSynopsis) {
        this(type, id, title, image, year, category, streamUrl, resumePositionMs,
                resumeDurationMs, catalogGenreMask, catalogGenres, channelSynopsis, "", false);
    }
    public CinemaItem(String type, String id, String title, String image, String year, String category, String streamUrl,
                      long resumePositionMs, long resumeDurationMs, int catalogGenreMask, String catalogGenres,
                      String channelSynopsis, String channelSynopsisSource, boolean referenceGenres) {
        this.referenceGenres = referenceGenres;
        this.channelSynopsisSource = channelSynopsisSource;
        this.channelSynopsis = channelSynopsis == null ? "" : channelSynopsis;
        this.catalogGenres = catalogGenres == null ? "" : catalogGenres;
        this.catalogGenreMask = catalogGenreMask;
        this.type = type;
        this.id = (id == null ? "" : id);
        String safeTitle = (title == null ? "" : title).replaceAll(SPACES.pattern(), " ").trim();
        this.title = safeTitle.isEmpty() ? "Sans titre" : safeTitle;
        this.image = image;
        this.year = year;
        this.category = category;
        this.streamUrl = streamUrl;
        // Negative resume times are clamped to 0, which keeps `isCompletedResume` from matching on
        // bad data.
        this.resumePositionMs = Math.max(0, resumePositionMs);
        this.resumeDurationMs = Math.max(0, resumeDurationMs);
    }

    /** Identity of the form type:id, computed once. */
    public String key() {
        String value = mediaKey;
        if (value == null) {
            // A null type is concatenated as "null", so movie 42 yields "MOVIE:42" and an untyped
            // item yields "null:42".
            value = type + ":" + id;
            mediaKey = value;
        }
        return value;
    }
    /**
     * Needs the position to equal the duration exactly: 3600000 of 3600000 is complete, 3599000 is
     * not.
     */
    public boolean isCompletedResume() {
        return "EPISODE".equals(type) && "REPRENDRE".equals(category) && resumeDurationMs > 0
                && resumePositionMs == resumeDurationMs;
    }

    public String kind() {
        // Any other type, including null, is labelled as live.
        return "MOVIE".equals(type) ? "Film" : "SERIES".equals(type) ? "Série" : "EPISODE".equals(type) ? "Épisode" : "En direct";
    }

    public String metadata() {
        // With year "2019" a movie gives "Film  •  2019"; a null or blank year leaves just the
        // kind.
        return kind() + (year == null || year.trim().isEmpty() ? "" : "  •  " + year);
    }

    public boolean canOpen() {
        // Series open with an id alone; every other type also needs a non-blank stream URL.
        return !id.isEmpty() && ("SERIES".equals(type) || (streamUrl != null && !streamUrl.trim().isEmpty()));
    }
}
