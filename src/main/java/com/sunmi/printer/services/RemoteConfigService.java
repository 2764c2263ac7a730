/*
 * Fetches remote configuration from the backend with whichever device credential is stored and
 * writes the result into PreferencesManager. syncFromActivationSerial picks the route in a fixed
 * order: stored device token first, then machine-serial enrollment, then activation-serial
 * bootstrap; a token the server does not accept is cleared and the serial routes are tried in the
 * same order. Every route ends in applyBootstrapResponse, which copies the non-blank fields into
 * preferences, can repoint RetrofitClient at a new base URL, and decides whether the sync counts
 * as successful. The SyncCallback is called exactly once per sync with that outcome.
 */
package com.sunmi.printer.services;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemoteConfigService {

    /**
     * hasConfig is true only when applyBootstrapResponse accepted a response; every failure,
     * rejection or missing credential gives false.
     */
    public interface SyncCallback {
        void onDone(boolean hasConfig);
    }

    private static final String TAG = "RemoteConfigService";

    private final Context context;
    private final PreferencesManager preferences;

    public RemoteConfigService(Context context) {
        // The application context is kept, so the service does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.preferences = PreferencesManager.getInstance(this.context);
    }

    public void syncFromActivationSerial(SyncCallback callback) {
        final String machineSerial = preferences.getMachineSerial();
        String serial = preferences.getActivationSerial();
        final String deviceToken = preferences.getDeviceAccessToken();
        // A value made only of spaces counts as absent, the same as null.
        final boolean hasMachineSerial = machineSerial != null && !machineSerial.trim().isEmpty();
        final boolean hasSerial = serial != null && !serial.trim().isEmpty();
        final boolean hasToken = deviceToken != null && !deviceToken.trim().isEmpty();

        // With no credential at all the callback fires at once, without any network call.
        if (!hasMachineSerial && !hasSerial && !hasToken) {
            callback.onDone(false);
            return;
        }

        // ANDROID_ID goes with every route so the backend can tie the device to its credential.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The token route is tried first and returns at its end, so the serial routes below run
        // only when no token is stored.
        if (hasToken) {
            RetrofitClient.getApiService()
                    .configBootstrapWithToken(deviceToken.trim(), androidId)
                    .enqueue(new Callback<ApiResponses.BootstrapResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponses.BootstrapResponse> call, Response<ApiResponses.BootstrapResponse> response) {
                            if (applyBootstrapResponse(response)) {
                                callback.onDone(true);
                                return;
                            }

                            // El token no fue aceptado: se descarta y se intenta con los seriales
                            preferences.setDeviceAccessToken(null);
                            // Any response that applyBootstrapResponse turns down, including an
                            // HTTP error or a body without remoteConfig, lands here after the
                            // token has been cleared, so the next sync will not try it again.
                            if (hasMachineSerial) {
                                enrollByMachineSerial(machineSerial, androidId, callback);
                            } else if (hasSerial) {
                                // In this fallback the activation serial is trimmed and
                                // uppercased, e.g. " ab12 " is sent as "AB12".
                                RetrofitClient.getApiService()
                                        .bootstrapConfig(serial.trim().toUpperCase(), androidId)
                                        .enqueue(new Callback<ApiResponses.BootstrapResponse>() {
                                            @Override
                                            public void onResponse(Call<ApiResponses.BootstrapResponse> call,
                                                                   Response<ApiResponses.BootstrapResponse> response) {
                                                callback.onDone(applyBootstrapResponse(response));
                                            }

                                            @Override
                                            public void onFailure(Call<ApiResponses.BootstrapResponse> call, Throwable t) {
                                                Log.w(TAG, "No se pudo sincronizar configuración remota por serial de activación", t);
                                                callback.onDone(false);
                                            }
                                        });
                            } else {
                                callback.onDone(false);
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponses.BootstrapResponse> call, Throwable t) {
                            // A network failure neither clears the token nor tries the serials, so
                            // the same token is tried first on the next sync.
                            Log.w(TAG, "No se pudo sincronizar por token", t);
                            callback.onDone(false);
                        }
                    });
            return;
        }

        // Machine-serial enrollment takes priority over the activation serial when both are
        // stored.
        if (hasMachineSerial) {
            enrollByMachineSerial(machineSerial, androidId, callback);
            return;
        }

        if (hasSerial) {
            // Here the activation serial is sent exactly as stored, without trimming or
            // uppercasing.
            RetrofitClient.getApiService()
                    .bootstrapConfig(serial, androidId)
                    .enqueue(new Callback<ApiResponses.BootstrapResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponses.BootstrapResponse> call,
                                               Response<ApiResponses.BootstrapResponse> response) {
                            callback.onDone(applyBootstrapResponse(response));
                        }

                        @Override
                        public void onFailure(Call<ApiResponses.BootstrapResponse> call, Throwable t) {
                            Log.w(TAG, "No se pudo sincronizar configuración remota", t);
                            callback.onDone(false);
                        }
                    });
            return;
        }

        callback.onDone(false);
    }

    private void enrollByMachineSerial(String machineSerial, String androidId, SyncCallback callback) {
        // Device details come from android.os.Build and are sent with the enrollment.
        ApiResponses.DeviceInfoPayload deviceInfo = new ApiResponses.DeviceInfoPayload(
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE
        );
        // The machine serial is trimmed and uppercased before sending, e.g. " sn01 " becomes
        // "SN01".
        ApiResponses.MachineEnrollRequest request = new ApiResponses.MachineEnrollRequest(
                machineSerial.trim().toUpperCase(),
                null,
                androidId,
                "1.0.10",
                deviceInfo
        );

        RetrofitClient.getApiService()
                .machineEnroll(request)
                .enqueue(new Callback<ApiResponses.BootstrapResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponses.BootstrapResponse> call, Response<ApiResponses.BootstrapResponse> response) {
                        callback.onDone(applyBootstrapResponse(response));
                    }

                    @Override
                    public void onFailure(Call<ApiResponses.BootstrapResponse> call, Throwable t) {
                        Log.w(TAG, "No se pudo enrolar por serial de máquina", t);
                        callback.onDone(false);
                    }
                });
    }

    /**
     * Returns false for a non-2xx response, a null body, success=false, null data or null
     * remoteConfig; anything else returns true, even if every field inside is blank.
     */
    private boolean applyBootstrapResponse(Response<ApiResponses.BootstrapResponse> response) {
        if (!response.isSuccessful() || response.body() == null || !response.body().success || response.body().data == null) {
            return false;
        }

        ApiResponses.BootstrapData bootstrapData = response.body().data;
        ApiResponses.RemoteConfig remoteConfig = bootstrapData.remoteConfig;
        if (remoteConfig == null) {
            return false;
        }

        // The URL is stored trimmed, but RetrofitClient receives the untrimmed value.
        if (remoteConfig.apiBaseUrl != null && !remoteConfig.apiBaseUrl.trim().isEmpty()) {
            preferences.setRemoteApiBaseUrl(remoteConfig.apiBaseUrl.trim());
            RetrofitClient.setDynamicBaseUrl(remoteConfig.apiBaseUrl);
        }
        if (remoteConfig.totemUrlInternet != null && !remoteConfig.totemUrlInternet.trim().isEmpty()) {
            preferences.setBrowserUrlInternet(remoteConfig.totemUrlInternet.trim());
        }
        if (remoteConfig.totemUrlLocal != null && !remoteConfig.totemUrlLocal.trim().isEmpty()) {
            preferences.setBrowserUrlLocal(remoteConfig.totemUrlLocal.trim());
        }
        // The order matters: the local and internet URLs are saved first, then the type is set
        // from useLocalUrl, and only then is the active URL read back; it is copied into the
        // browser URL only when that URL is non-blank.
        preferences.setActiveBrowserUrlType(remoteConfig.useLocalUrl ? "local" : "internet");
        String activeBrowserUrl = preferences.getActiveBrowserUrl();
        if (activeBrowserUrl != null && !activeBrowserUrl.trim().isEmpty()) {
            preferences.setBrowserUrl(activeBrowserUrl);
        }
        // Fields that are null in the response leave the stored preference unchanged; a value of
        // false or zero is still written.
        if (remoteConfig.printWidthPercent != null) {
            preferences.setPrintWidthPercent(remoteConfig.printWidthPercent);
        }
        if (remoteConfig.browserKeyboardType != null && !remoteConfig.browserKeyboardType.trim().isEmpty()) {
            preferences.setBrowserKeyboardType(remoteConfig.browserKeyboardType);
        }
        if (remoteConfig.kioskChannelDisabled != null) {
            preferences.setKioskChannelDisabled(remoteConfig.kioskChannelDisabled);
        }

        // Serials are stored uppercased, so later syncs send the normalised form.
        if (bootstrapData.serial != null && !bootstrapData.serial.trim().isEmpty()) {
            preferences.setActivationSerial(bootstrapData.serial.trim().toUpperCase());
        }
        if (bootstrapData.machineSerial != null && !bootstrapData.machineSerial.trim().isEmpty()) {
            preferences.setMachineSerial(bootstrapData.machineSerial.trim().toUpperCase());
        }
        if (bootstrapData.deviceId != null && !bootstrapData.deviceId.trim().isEmpty()) {
            preferences.setDeviceId(bootstrapData.deviceId.trim());
        }
        // A new token replaces the stored one and becomes the first credential tried on the next
        // sync.
        if (bootstrapData.deviceToken != null && !bootstrapData.deviceToken.trim().isEmpty()) {
            preferences.setDeviceAccessToken(bootstrapData.deviceToken.trim());
        }
        if (bootstrapData.deviceTokenExpiresAt != null && !bootstrapData.deviceTokenExpiresAt.trim().isEmpty()) {
            preferences.setDeviceAccessTokenExpiresAt(bootstrapData.deviceTokenExpiresAt.trim());
        }
        if (bootstrapData.configVersion != null && !bootstrapData.configVersion.trim().isEmpty()) {
            preferences.setLastConfigVersion(bootstrapData.configVersion.trim());
        }

        // The sync time is recorded only when the response was accepted.
        preferences.setLastRemoteSyncAt(System.currentTimeMillis());
        return true;
    }
}
