/*
 * Fetches the user's devices from the backend and falls back to a local SQLite copy when the
 * request cannot deliver them. getDevices sends the stored user token as a Bearer header. A good
 * response is written to the database through syncDevicesFromApi and then returned, while an HTTP
 * error, a success=false body or a transport failure all route to loadFromCache. The cache result
 * is posted to the main thread, and only an empty or missing cache turns into onError with the
 * original API error. getDevice fetches a single device with no cache fallback.
 */
package com.sunmi.printer.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.models.Device;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceService {
    private static final String TAG = "DeviceService";
    
    private Context context;
    private PreferencesManager preferencesManager;
    private DatabaseRepository dbRepository;
    /**
     * Bound to the main looper so cache results reach callers on the main thread, whatever thread
     * the repository uses for its callback.
     */
    private Handler mainHandler;
    
    public DeviceService(Context context) {
        this.context = context;
        this.preferencesManager = PreferencesManager.getInstance(context);
        this.dbRepository = DatabaseRepository.getInstance(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * getDevices gives no way to tell cached data from fresh API data; both arrive through
     * onSuccess.
     */
    public interface DeviceCallback {
        void onSuccess(List<Device> devices);
        void onError(String message);
    }
    
    public interface SingleDeviceCallback {
        void onSuccess(Device device);
        void onError(String message);
    }
    
    public void getDevices(final DeviceCallback callback) {
        String token = "Bearer " + preferencesManager.getUserToken();
        
        Call<ApiResponses.DeviceListResponse> call = RetrofitClient.getApiService().getDevices(token);
        
        call.enqueue(new Callback<ApiResponses.DeviceListResponse>() {
            @Override
            public void onResponse(Call<ApiResponses.DeviceListResponse> call, Response<ApiResponses.DeviceListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponses.DeviceListResponse deviceResponse = response.body();
                    if (deviceResponse.success && deviceResponse.devices != null) {
                        Log.d(TAG, "Devices retrieved from API: " + deviceResponse.devices.size());
                        
                        // Update SQLite with fresh data from API
                        dbRepository.syncDevicesFromApi(deviceResponse.devices);
                        
                        callback.onSuccess(deviceResponse.devices);
                    } else {
                        // API returned success=false, try loading from SQLite cache
                        loadFromCache(callback, deviceResponse.message != null ? deviceResponse.message : "Failed to get devices");
                    }
                } else {
                    // HTTP error, try loading from SQLite cache
                    loadFromCache(callback, "Server error: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponses.DeviceListResponse> call, Throwable t) {
                Log.e(TAG, "Get devices from API failed, loading from SQLite cache", t);
                // Network failure, load from SQLite offline cache
                loadFromCache(callback, t.getMessage());
            }
        });
    }
    
    /**
     * Load devices from SQLite cache and notify appropriate callback.
     * Called when API fails or returns error.
     */
    private void loadFromCache(final DeviceCallback callback, final String apiError) {
        // An empty cached list counts as no cache. For example, a 500 with no cached devices
        // reports "Server error: 500" through onError rather than an empty success.
        dbRepository.getCachedDevices(cachedDevices -> {
            mainHandler.post(() -> {
                if (cachedDevices != null && !cachedDevices.isEmpty()) {
                    Log.d(TAG, "Loaded " + cachedDevices.size() + " devices from SQLite cache");
                    callback.onSuccess(cachedDevices);
                } else {
                    // No cache available either — report original error
                    callback.onError(apiError);
                }
            });
        });
    }
    
    /**
     * Unlike getDevices, this has no offline fallback and posts nothing to mainHandler. A non-2xx
     * status gives a message such as "Error: 404", and a transport failure gives the throwable's
     * message.
     */
    public void getDevice(String deviceId, final SingleDeviceCallback callback) {
        String token = "Bearer " + preferencesManager.getUserToken();
        
        Call<Device> call = RetrofitClient.getApiService().getDevice(deviceId, token);
        
        call.enqueue(new Callback<Device>() {
            @Override
            public void onResponse(Call<Device> call, Response<Device> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Device device = response.body();
                    Log.d(TAG, "Device retrieved: " + device.getName());
                    callback.onSuccess(device);
                } else {
                    callback.onError("Error: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<Device> call, Throwable t) {
                Log.e(TAG, "Get device failed", t);
                callback.onError(t.getMessage());
            }
        });
    }
}
