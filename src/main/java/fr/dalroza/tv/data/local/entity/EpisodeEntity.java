/*
 * Holds one episode: id, series id, title, stream URL, season, number.
 */
package fr.dalroza.tv.data.local.entity;

public class EpisodeEntity {
    public String id = "";
    public String seriesId, title, streamUrl;
    public int season, number;
}
