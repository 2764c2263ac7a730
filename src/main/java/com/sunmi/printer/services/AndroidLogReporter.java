/*
 * Sends one error report for the running device to the backend without blocking the caller or
 * throwing. reportPrintError gathers the stored device id and activation serial, the system
 * ANDROID_ID, the app version and build details. It wraps them with the caller's tag, event, code
 * and throwable into an error-log request and enqueues it asynchronously. The outcome is only
 * written to logcat.
 */
package com.sunmi.printer.services;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.sunmi.printer.BuildConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AndroidLogReporter {
    private static final String TAG = "AndroidLogReporter";

    public static void reportPrintError(
            Context context,
            String sourceTag,
            String eventType,
            Throwable throwable,
            String errorCode,
            Map<String, Object> metadata) {
        try {
            PreferencesManager prefs = PreferencesManager.getInstance(context);
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Copies the caller's map so it is never modified; the three build keys below
            // overwrite any caller entries with the same names.
            Map<String, Object> mergedMetadata = metadata != null ? new HashMap<>(metadata) : new HashMap<>();
            mergedMetadata.put("manufacturer", Build.MANUFACTURER);
            mergedMetadata.put("model", Build.MODEL);
            mergedMetadata.put("android_version", Build.VERSION.RELEASE);

            ApiResponses.AndroidErrorLogRequest request = new ApiResponses.AndroidErrorLogRequest(
                    prefs.getDeviceId(),
                    prefs.getActivationSerial(),
                    androidId,
                    BuildConfig.VERSION_NAME,
                    sourceTag,
                    "error",
                    errorCode,
                    eventType,
                    throwable != null ? throwable.toString() : null,
                    throwable != null ? Log.getStackTraceString(throwable) : null,
                    mergedMetadata);

            RetrofitClient.getApiService().reportAndroidErrorLog(request)
                    .enqueue(new Callback<ApiResponses.GenericResponse>() {
                        @Override
                        public void onResponse(
                                Call<ApiResponses.GenericResponse> call,
                                Response<ApiResponses.GenericResponse> response) {
                            // Any HTTP code lands here, including non-2xx rejections; it is logged
                            // and not retried.
                            Log.d(TAG, "Error log reported: HTTP " + response.code());
                        }

                        @Override
                        public void onFailure(Call<ApiResponses.GenericResponse> call, Throwable t) {
                            Log.e(TAG, "Failed to report error log", t);
                        }
                    });

        } catch (Exception e) {
            // The catch only covers building and enqueuing the request; transport failures arrive
            // later in onFailure, so callers never see an exception.
            Log.e(TAG, "Unexpected error while reporting log", e);
        }
    }
}
