/*
 * Links a media id of a given type to a category id; all default empty.
 */
package fr.dalroza.tv.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(tableName = "media_category", primaryKeys = {"type", "mediaId", "categoryId"})
public class MediaCategoryEntity {
    @NonNull public String type = "";
    @NonNull public String mediaId = "";
    @NonNull public String categoryId = "";
}
