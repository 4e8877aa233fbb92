/*
 * Declares the HTTP calls made to a player_api.php server and to a portal resolution service, all
 * relative to the base URL set in RetrofitClient unless an absolute @Url is given. GET calls carry
 * credentials as query parameters and POST calls as form fields, and the action string from the
 * caller picks the resource. @Streaming calls return an unbuffered body that the caller must read
 * and close.
 */
package fr.dalroza.tv.data.remote;

import fr.dalroza.tv.data.remote.model.AuthResponse;
import fr.dalroza.tv.ui.main.ResolvedPortal;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface XtreamApi {

    @GET("player_api.php")
    Call<AuthResponse> authenticate(
            @Query("username") String username,
            @Query("password") String password);

    /**
     * Category and stream lists can be large, so their bodies are streamed rather than held in
     * memory.
     */
    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getVodCategories(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action);

    /**
     * Same endpoint as the category call; only the action value tells them apart.
     */
    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getVodStreams(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action);

    /**
     * vod_id narrows the same endpoint to one movie's details.
     */
    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getVodInfo(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action,
            @Query("vod_id") String vodId);

    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getSeriesCategories(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action);

    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getSeries(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action);

    /**
     * series_id narrows the same endpoint to one series.
     */
    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getSeriesInfo(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action,
            @Query("series_id") String seriesId);

    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getLiveCategories(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action);

    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getLiveStreams(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action);

    /**
     * Not streamed, so the short EPG body is fully buffered before it is returned.
     */
    @GET("player_api.php")
    Call<ResponseBody> getShortEpg(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action,
            @Query("stream_id") String streamId);

    /** Liste des flux d'un bouquet précis. */
    @Streaming
    @GET("player_api.php")
    Call<ResponseBody> getStreamsByCategory(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action,
            @Query("category_id") String categoryId);

    /** Lecture partielle (Range / If-Range) d'un fichier déjà en partie téléchargé. */
    @Streaming
    @Headers("Accept-Encoding: identity")
    @GET
    Call<ResponseBody> getCheckpointPage(@Url String url,
                                         @Header("Range") String range,
                                         @Header("If-Range") String ifRange);

    /**
     * @param ifNoneMatch ETag précédent, le cas échéant, pour permettre de répondre
     *        {@code 304 Not Modified} lorsque le contenu n'a pas changé.
     */
    @Streaming
    @GET
    Call<ResponseBody> playlist(@Url String url,
                                @Header("If-None-Match") String ifNoneMatch);

    /**
     * Form-encoded POST to v1/resolve on the base URL; the reply is parsed as ResolvedPortal.
     */
    @FormUrlEncoded
    @POST("v1/resolve")
    Call<ResolvedPortal> resolve(@Field("username") String username,
                                 @Field("password") String password,
                                 @Field("installation") String installation);

    /**
     * Like resolve, but it also sends a server and a create field, all as strings.
     */
    @FormUrlEncoded
    @POST("v1/sessions")
    Call<ResolvedPortal> linkSession(@Field("server") String server,
                                     @Field("username") String username,
                                     @Field("password") String password,
                                     @Field("installation") String installation,
                                     @Field("create") String create);
}
