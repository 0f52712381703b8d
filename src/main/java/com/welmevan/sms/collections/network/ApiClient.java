/*
 * A single, lazily created ApiClient holds a Retrofit Service for the server that AppEndpoints
 * reports, and getService rebuilds that service whenever the server string changes. Gson maps the
 * JSON bodies into Collection and App lists, while sendAction returns the raw body.
 */
package com.welmevan.sms.collections.network;

import com.welmevan.sms.collections.data.AppEndpoints;
import com.welmevan.sms.collections.model.App;
import com.welmevan.sms.collections.model.Collection;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's API on the current server (AppEndpoints); the service is rebuilt when the server
 * changes, e.g. when full data is switched on.
 */
public class ApiClient {
    private static ApiClient instance;
    private String server;
    private Service service;

    /**
     * synchronized, so two threads cannot create separate instances.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public synchronized Service getService() {
        String current = AppEndpoints.getInstance().getServer();
        // Compares against the server the cached service was built for; while the server is
        // unchanged, the same service object is returned.
        if (service == null || !current.equals(server)) {
            server = current;
            // Retrofit requires the base URL to end with a slash, so the server string must carry
            // one.
            service = new Retrofit.Builder().baseUrl(current)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(Service.class);
        }
        return service;
    }

    public interface Service {
        @GET("collections.json")
        Call<List<Collection>> getCollections(@Query("country") String country, @Query("lang") String lang);

        @GET("apps.json")
        Call<List<App>> getApps(@Query("country") String country);

        @GET("action")
        Call<ResponseBody> sendAction(@Query("id") String id, @Query("type") String type);
    }
}
