/*
 * Immutable value for one live channel. It holds an id, name, logo, category and stream address,
 * all fixed at construction and exposed only through getters.
 */
package fr.dalroza.tv.domain.model;

public class LiveChannel {
    private final String id;
    private final String name;
    private final String logo;
    private final String category;
    private final String streamUrl;

    /**
     * Values are stored exactly as passed, with no null or format checks.
     */
    public LiveChannel(String id, String name, String logo,
                       String category, String streamUrl) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.category = category;
        this.streamUrl = streamUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getCategory() {
        return category;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
