/*
 * Gson mapping of the provider's login reply; only the "user_info" object is read, with its
 * "auth" flag (1 when the credentials are accepted) and its account "status".
 */
package fr.dalroza.tv.data.remote.model;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("user_info") private UserInfo userInfo;

    public UserInfo getUserInfo() { return userInfo; }

    public static class UserInfo {
        @SerializedName("auth") private int auth;
        @SerializedName("status") private String status;

        public int getAuth() { return auth; }
        public String getStatus() { return status; }
    }
}
