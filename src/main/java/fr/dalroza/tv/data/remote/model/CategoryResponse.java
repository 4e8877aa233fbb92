/*
 * Gson mapping of one category entry, with each field bound to its annotated JSON key.
 */
package fr.dalroza.tv.data.remote.model;

import com.google.gson.annotations.SerializedName;

public class CategoryResponse {
    @SerializedName("category_id") public String categoryId;
    @SerializedName("category_name") public String categoryName;
}
