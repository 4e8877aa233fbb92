/*
 * Links a media id of a given type to a category id; all default empty.
 */
package fr.dalroza.tv.data.local.entity;

public class MediaCategoryEntity {
    public String type = "";
    public String mediaId = "";
    public String categoryId = "";
}
