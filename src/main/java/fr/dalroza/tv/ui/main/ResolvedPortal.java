/*
 * Holds a server address and a presence value, mapped by Gson from the JSON keys "server" and
 * "presence".
 */
package fr.dalroza.tv.ui.main;

import com.google.gson.annotations.SerializedName;

public final class ResolvedPortal {

    @SerializedName("server")
    public String server;

    @SerializedName("presence")
    public String presence;
}
