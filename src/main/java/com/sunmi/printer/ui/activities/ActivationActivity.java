/*
 * Gates the app on a license, and restores the API base URL saved by remote configuration before
 * any network call. A tap on the button sends the serial, the Android ID and build info. Only a
 * successful body with data stores the serial and starts the remote configuration sync, and the
 * browser opens after that sync. Any refusal or transport failure is reported through
 * AndroidLogReporter and shown as a Toast, and the button comes back for another try.
 */
package com.sunmi.printer.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.printer.R;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.databinding.ActivityActivationBinding;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;
import com.sunmi.printer.services.AndroidLogReporter;
import com.sunmi.printer.services.RemoteConfigService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launcher: un dispositivo ya activado pasa directo a BrowserActivity; si no, se pide el serial de
 * licencia y se activa con license/activate.
 */
public class ActivationActivity extends AppCompatActivity {
    private static final String TAG = "ActivationActivity";

    private ActivityActivationBinding binding;
    private PreferencesManager preferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = PreferencesManager.getInstance(this);

        // La URL de API que guardó la configuración remota vale también tras reiniciar
        String remoteApiBaseUrl = preferencesManager.getRemoteApiBaseUrl();
        if (remoteApiBaseUrl != null && !remoteApiBaseUrl.trim().isEmpty()) {
            // setDynamicBaseUrl trims the URL, adds the trailing slash and drops any built
            // ApiService, so the next request uses this URL; a blank saved value keeps the
            // default.
            RetrofitClient.setDynamicBaseUrl(remoteApiBaseUrl);
        }

        // Dispositivo ya activado: directo al navegador
        if (preferencesManager.isActivated()) {
            // Returns before inflating, so binding stays null on this path and no layout is shown;
            // openBrowser finishes this activity.
            openBrowser();
            return;
        }

        binding = ActivityActivationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle(R.string.activation_title);
        binding.serialEditText.setHint(R.string.activation_hint);
        binding.activateButton.setText(R.string.activate);
        // Views exist only from here on, which is why activate() can rely on binding.
        binding.activateButton.setOnClickListener(v -> activate());
    }

    private void activate() {
        // Normalizado como lo guarda RemoteConfigService
        final String serial = binding.serialEditText.getText().toString().trim().toUpperCase();
        // Example: "   " trims to "" and is rejected before any request is made.
        if (serial.isEmpty()) {
            binding.serialEditText.setError("Ingresa el serial de activación");
            return;
        }
        // Disabled until a reply arrives, so repeated taps can't send parallel activations; both
        // failure paths turn it back on.
        binding.activateButton.setEnabled(false);

        // ANDROID_ID goes into the request along with the manufacturer, model and OS release from
        // Build.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ApiResponses.ActivateRequest request = new ApiResponses.ActivateRequest(
                serial,
                androidId,
                "1.0.10",
                new ApiResponses.DeviceInfoPayload(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));

        // RetrofitClient delivers callbacks on the main looper, so the views and Toasts below are
        // used directly.
        RetrofitClient.getApiService().activateLicense(request).enqueue(new Callback<ApiResponses.ActivationResponse>() {
            @Override
            public void onResponse(Call<ApiResponses.ActivationResponse> call, Response<ApiResponses.ActivationResponse> response) {
                ApiResponses.ActivationResponse body = response.body();
                // All four checks must pass: a 2xx code, a parsed body, success true and non-null
                // data. A 200 with success false counts as a refusal.
                if (response.isSuccessful() && body != null && body.success && body.data != null) {
                    // Stored before the sync starts. openBrowser runs whether or not a config
                    // arrived, and the button stays disabled because the screen is being left.
                    preferencesManager.setActivationSerial(serial);
                    Log.d(TAG, "Licencia activada");
                    // Se aplica la configuración remota antes de abrir el navegador
                    new RemoteConfigService(ActivationActivity.this).syncFromActivationSerial(hasConfig -> openBrowser());
                    return;
                }

                // Reached for HTTP errors and for 2xx replies that fail the checks above.
                String message = refusalMessage(response);
                Map<String, Object> metadata = new HashMap<>();
                metadata.put("phase", "license_activate");
                metadata.put("serial", serial);
                metadata.put("http_code", response.code());
                metadata.put("message", message);
                // The error code carries the HTTP status: a 403 gives "LICENSE_ACTIVATE_HTTP_403"
                // and a refused 200 gives "LICENSE_ACTIVATE_HTTP_200".
                AndroidLogReporter.reportPrintError(
                        ActivationActivity.this,
                        TAG,
                        "Activación rechazada",
                        null,
                        "LICENSE_ACTIVATE_HTTP_" + response.code(),
                        metadata);

                binding.activateButton.setEnabled(true);
                Toast.makeText(ActivationActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<ApiResponses.ActivationResponse> call, Throwable t) {
                // onFailure covers transport errors, such as no connection or a timeout, and also
                // a body Gson could not parse, so no status code is reported here.
                Log.e(TAG, "Activation failed", t);

                Map<String, Object> metadata = new HashMap<>();
                metadata.put("phase", "license_activate");
                metadata.put("serial", serial);
                metadata.put("reason", "network_or_transport_failure");
                AndroidLogReporter.reportPrintError(
                        ActivationActivity.this,
                        TAG,
                        "Activación onFailure",
                        t,
                        "LICENSE_ACTIVATE_NETWORK_FAIL",
                        metadata);

                binding.activateButton.setEnabled(true);
                // Shows the throwable's own message, which can be null and then reads "Error de
                // red: null".
                Toast.makeText(ActivationActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Mensaje del backend (cuerpo o "message" del cuerpo de error JSON), si no el error_code, si no
     * "Server error: N".
     */
    private String refusalMessage(Response<ApiResponses.ActivationResponse> response) {
        String message = null;
        String errorCode = null;
        // A parsed body is used even for a 2xx refusal; the error body is only read when there is
        // no parsed body.
        if (response.body() != null) {
            message = response.body().message;
            errorCode = response.body().errorCode;
        } else {
            try {
                if (response.errorBody() != null) {
                    // string() consumes the error body's stream, so it can be read only once.
                    // Non-JSON text throws here and is ignored, which leaves both values null.
                    JSONObject json = new JSONObject(response.errorBody().string());
                    // optString gives "" for a missing key, and the blank checks below treat that
                    // like null.
                    message = json.optString("message", "");
                    errorCode = json.optString("error_code", "");
                }
            } catch (Exception ignored) {
            }
        }
        // Example: an error body {"error_code":"E1"} with no message returns "E1"; an HTML page on
        // a 500 fails to parse and returns "Server error: 500".
        if (message != null && !message.trim().isEmpty()) {
            return message.trim();
        }
        if (errorCode != null && !errorCode.trim().isEmpty()) {
            return errorCode.trim();
        }
        return "Server error: " + response.code();
    }

    private void openBrowser() {
        // Finishing removes this screen from the back stack, so Back from the browser doesn't
        // return to activation.
        startActivity(new Intent(this, BrowserActivity.class));
        finish();
    }
}
