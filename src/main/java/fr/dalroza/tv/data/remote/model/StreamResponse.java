/*
 * Gson mapping of one stream entry. Each field is bound to the JSON key in its annotation, and
 * every field, including num, is held as a String.
 */
package fr.dalroza.tv.data.remote.model;

import com.google.gson.annotations.SerializedName;

public class StreamResponse {
    @SerializedName("stream_id") public String streamId;
    @SerializedName("name") public String name;
    @SerializedName("stream_icon") public String streamIcon;
    @SerializedName("stream_type") public String streamType;
    @SerializedName("category_id") public String categoryId;
    @SerializedName("num") public String num;
    @SerializedName("container_extension") public String containerExtension;
}
