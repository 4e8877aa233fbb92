/*
 * Immutable value for one film in the catalogue. It holds an id, title, poster, year, category and
 * stream address, all set in the constructor and only read afterwards.
 */
package fr.dalroza.tv.domain.model;

public class Movie {
    private final String id;
    private final String title;
    private final String poster;
    /**
     * The year is kept as text exactly as supplied; nothing here parses or checks it.
     */
    private final String year;
    private final String category;
    private final String streamUrl;

    public Movie(String id, String title, String poster,
                 String year, String category, String streamUrl) {
        this.id = id;
        this.title = title;
        this.poster = poster;
        this.year = year;
        this.category = category;
        this.streamUrl = streamUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPoster() {
        return poster;
    }

    public String getYear() {
        return year;
    }

    public String getCategory() {
        return category;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
