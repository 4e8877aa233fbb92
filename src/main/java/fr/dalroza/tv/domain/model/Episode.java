/*
 * Immutable value for one episode of a series. It holds the episode's own id, the owning series
 * id, the season and episode numbers, a title and a stream address, all set once in the
 * constructor and read through getters.
 */
package fr.dalroza.tv.domain.model;

public class Episode {
    private final String id;
    private final String seriesId;
    private final int season;
    private final int number;
    private final String title;
    private final String streamUrl;

    /**
     * Nothing is checked: null strings and any int values, negative ones included, are stored as
     * given.
     */
    public Episode(String id, String seriesId, int season, int number,
                   String title, String streamUrl) {
        this.id = id;
        this.seriesId = seriesId;
        this.season = season;
        this.number = number;
        this.title = title;
        this.streamUrl = streamUrl;
    }

    public String getId() {
        return id;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public int getSeason() {
        return season;
    }

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
