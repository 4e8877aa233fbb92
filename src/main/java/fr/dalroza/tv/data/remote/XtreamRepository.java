/*
 * Wraps XtreamApi calls, and each method enqueues an asynchronous Retrofit call whose result goes
 * to the caller's Callback. Credentials are passed on every call.
 */
package fr.dalroza.tv.data.remote;

import fr.dalroza.tv.data.remote.model.AuthResponse;

import okhttp3.ResponseBody;

import retrofit2.Callback;

public class XtreamRepository {
    /**
     * Not final, because login replaces it.
     */
    private XtreamApi api;

    public XtreamRepository(XtreamApi api) {
        this.api = api;
    }

    /**
     * Builds a new api for serverUrl before authenticating, so later category loads go to that
     * server instead of the constructor's api.
     */
    public void login(String serverUrl, String username, String password, Callback<AuthResponse> callback) {
        this.api = RetrofitClient.create(serverUrl);
        api.authenticate(username, password).enqueue(callback);
    }

    public void loadLiveCategories(String username, String password, Callback<ResponseBody> callback) {
        // The action string selects the list, and the body is left raw for the caller to read.
        api.getLiveCategories(username, password, "get_live_categories").enqueue(callback);
    }

    public void loadVodCategories(String username, String password, Callback<ResponseBody> callback) {
        api.getVodCategories(username, password, "get_vod_categories").enqueue(callback);
    }

    public void loadSeriesCategories(String username, String password, Callback<ResponseBody> callback) {
        api.getSeriesCategories(username, password, "get_series_categories").enqueue(callback);
    }
}
