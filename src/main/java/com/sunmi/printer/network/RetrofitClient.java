package com.sunmi.printer.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sunmi.printer.config.AppConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the single ApiService on AppConfig.API_BASE_URL, or on the base URL set by remote config.
 * Callbacks are delivered on the main looper, so callers can touch views and show Toasts.
 */
public class RetrofitClient {
    private static final String TAG = "RetrofitClient";

    private static ApiService apiService;
    /**
     * Set only through setDynamicBaseUrl, so it always ends with a slash. It survives resetClient.
     */
    private static String dynamicBaseUrl;

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            // Read only while building the service. An ApiService already handed out keeps the URL
            // it was built with.
            String baseUrl = dynamicBaseUrl != null ? dynamicBaseUrl : AppConfig.API_BASE_URL;

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(AppConfig.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(AppConfig.READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(AppConfig.WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Retrofit runs enqueue callbacks through this executor, so they always arrive on the
            // main thread.
            Executor mainThreadExecutor = mainHandler::post;

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainThreadExecutor)
                    .build();

            apiService = retrofit.create(ApiService.class);
            Log.d(TAG, "ApiService creado con base URL: " + baseUrl);
        }
        return apiService;
    }

    /**
     * Trims the URL and adds the trailing slash Retrofit needs, then drops the built client so the
     * next call uses the new base URL.
     */
    public static synchronized void setDynamicBaseUrl(String baseUrl) {
        // A null argument throws here. ActivationActivity passes only non-blank values.
        String url = baseUrl.trim();
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        dynamicBaseUrl = url;
        resetClient();
    }

    /**
     * The base URL is kept; only the built client is dropped.
     */
    public static synchronized void resetClient() {
        // Callers that still hold an old ApiService reference keep using its base URL.
        apiService = null;
    }
}
