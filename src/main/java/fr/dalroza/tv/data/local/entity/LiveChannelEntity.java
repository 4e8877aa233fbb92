/*
 * Holds one live channel: id, name, logo, stream URL, category, guide id, synopsis, genres.
 */
package fr.dalroza.tv.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "live_channel")
public class LiveChannelEntity { @PrimaryKey @NonNull public String id = ""; public String name; public String logo; public String streamUrl; public String category; public String epgId; public String synopsis; public String catalogGenres; }
