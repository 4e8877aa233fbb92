/*
 * Builds Retrofit interfaces for a server URL given at runtime, choosing between two shared OkHttp
 * clients. Both send a fixed User-Agent, and the catalog client copies the detail client and only
 * widens its timeouts.
 */
package fr.dalroza.tv.data.remote;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Factory centralisée pour construire un client {@link XtreamApi}
 * pointant vers n'importe quel serveur Xtream (url passée à runtime).
 */
public class RetrofitClient {

    private static final String USER_AGENT = "LaFormuleTV/1.0";

    /**
     * Declared before CATALOG_CLIENT because static fields initialize in order and the catalog
     * client is derived from this one.
     */
    private static final OkHttpClient DETAILS_CLIENT = client();

    /**
     * newBuilder keeps the interceptor, the 15 s connect timeout and the shared connection pool;
     * reads may wait 90 s and a whole call is cut off at 180 s.
     */
    private static final OkHttpClient CATALOG_CLIENT = DETAILS_CLIENT.newBuilder()
            .readTimeout(90, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .build();

    private static final GsonConverterFactory JSON = GsonConverterFactory.create();

    private RetrofitClient() {}

    /** Client intermédiaire utilisé par les fiches. */
    public static XtreamApi create(String serverUrl) {
        return create(serverUrl, false);
    }

    /** Client du catalogue, aux délais plus larges pour les bouquets volumineux. */
    public static XtreamApi createCatalog(String serverUrl) {
        return create(serverUrl, true);
    }

    /**
     * A new Retrofit instance is built on each call; only the clients and the converter factory
     * are reused.
     */
    private static XtreamApi create(String serverUrl, boolean catalog) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(normalize(serverUrl))
                .client(catalog ? CATALOG_CLIENT : DETAILS_CLIENT)
                .addConverterFactory(JSON)
                .build();
        return retrofit.create(XtreamApi.class);
    }

    private static OkHttpClient client() {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(
                        chain.request().newBuilder()
                                .header("User-Agent", USER_AGENT)
                                .build()))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    private static String normalize(String url) {
        if (url == null || url.isEmpty()) throw new IllegalArgumentException("serverUrl required");
        String trimmed = url.trim();
        if (!trimmed.endsWith("/")) trimmed += "/";
        return trimmed;
    }
}
