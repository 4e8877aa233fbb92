/*
 * Holds one episode: id, series id, title, stream URL, season, number.
 */
package fr.dalroza.tv.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "episode")
public class EpisodeEntity {
    @PrimaryKey @NonNull public String id = "";
    public String seriesId, title, streamUrl;
    public int season, number;
}
