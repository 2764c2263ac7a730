/*
 * Performs email/password login and registration against the backend and keeps the resulting
 * session on the device. Each call enqueues a request. On an accepted response with a user, the
 * user's id, email, token, subscription, super-admin flag and logged-in state go to
 * PreferencesManager, and a user row goes to DatabaseRepository, before the caller's AuthCallback
 * gets onSuccess. Rejected HTTP responses and transport failures are both sent to
 * AndroidLogReporter and then passed to onError as a message. logout clears the stored session but
 * leaves activation data in preferences, and isLoggedIn reads the preference flag that login and
 * register set.
 */
package com.sunmi.printer.services;

import android.content.Context;
import android.util.Log;

import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.models.User;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthService {
    private static final String TAG = "AuthService";
    
    /**
     * Kept only to hand to AndroidLogReporter when a login or registration failure is reported.
     */
    private Context context;
    private PreferencesManager preferencesManager;
    private DatabaseRepository dbRepository;
    
    public AuthService(Context context) {
        this.context = context;
        this.preferencesManager = PreferencesManager.getInstance(context);
        this.dbRepository = DatabaseRepository.getInstance(context);
    }
    
    /**
     * Login and register finish by calling one of these from the Retrofit callback; onError gets a
     * readable message, or the throwable's message on a transport failure.
     */
    public interface AuthCallback {
        void onSuccess(User user);
        void onError(String message);
    }
    
    /**
     * Returns at once; the outcome arrives later through the callback. An HTTP 2xx response whose
     * body has success false or no user goes straight to onError with the server's message or
     * "Login failed", and no error report is sent.
     */
    public void login(String email, String password, final AuthCallback callback) {
        ApiResponses.LoginRequest request = new ApiResponses.LoginRequest(email, password);
        
        Call<ApiResponses.AuthResponse> call = RetrofitClient.getApiService().login(request);
        
        call.enqueue(new Callback<ApiResponses.AuthResponse>() {
            @Override
            public void onResponse(Call<ApiResponses.AuthResponse> call, Response<ApiResponses.AuthResponse> response) {
                // A non-2xx status or an empty body takes the else branch below, even when the
                // server sent a JSON error body.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponses.AuthResponse authResponse = response.body();
                    if (authResponse.success && authResponse.user != null) {
                        User user = authResponse.user;
                        // Computed once so the preferences and the SQLite row get the same flag.
                        boolean isSuperAdmin = isSuperAdminUser(user);
                        
                        // Save to preferences
                        preferencesManager.setUserId(user.getId());
                        preferencesManager.setUserEmail(user.getEmail());
                        preferencesManager.setUserToken(user.getToken());
                        preferencesManager.setSubscriptionPlan(user.getSubscription());
                        preferencesManager.setSubscriptionExpiry(user.getSubscriptionExpiry());
                        preferencesManager.setIsSuperAdmin(isSuperAdmin);
                        // The logged-in flag is set last among the preferences, after the token
                        // and subscription are stored.
                        preferencesManager.setIsLoggedIn(true);
                        
                        // Save to SQLite
                        dbRepository.saveUser(
                            user.getId(),
                            user.getEmail(),
                            user.getUsername(),
                            user.getSubscription(),
                            user.getSubscriptionExpiry(),
                            true,
                            isSuperAdmin
                        );
                        
                        Log.d(TAG, "Login successful - user saved to SQLite");
                        callback.onSuccess(user);
                    } else {
                        callback.onError(authResponse.message != null ? authResponse.message : "Login failed");
                    }
                } else {
                    // Default message when the error body is missing, is not JSON or has a blank
                    // "message" field. For example, a 401 with body {"message":"Invalid
                    // credentials"} yields "Invalid credentials", while a 502 with an HTML page
                    // yields "Server error: 502".
                    String message = "Server error: " + response.code();
                    try {
                        if (response.errorBody() != null) {
                            // errorBody().string() consumes the body, so it is read once here and
                            // parsed from the local copy.
                            String raw = response.errorBody().string();
                            JSONObject json = new JSONObject(raw);
                            String backendMessage = json.optString("message", "").trim();
                            if (!backendMessage.isEmpty()) {
                                message = backendMessage;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("phase", "auth_login");
                    metadata.put("email", email);
                    metadata.put("http_code", response.code());
                    // The error code embeds the HTTP status, so a 401 is reported as
                    // AUTH_LOGIN_HTTP_401; no throwable is passed because the request itself
                    // completed.
                    AndroidLogReporter.reportPrintError(
                            context,
                            TAG,
                            "Login API rechazado",
                            null,
                            "AUTH_LOGIN_HTTP_" + response.code(),
                            metadata);

                    callback.onError(message);
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponses.AuthResponse> call, Throwable t) {
                // Reached when no usable HTTP response arrived, such as on a connection or timeout
                // error, or when converting the response fails.
                Log.e(TAG, "Login failed", t);

                Map<String, Object> metadata = new HashMap<>();
                metadata.put("phase", "auth_login");
                metadata.put("email", email);
                metadata.put("reason", "network_or_transport_failure");
                AndroidLogReporter.reportPrintError(
                        context,
                        TAG,
                        "Login API onFailure",
                        t,
                        "AUTH_LOGIN_NETWORK_FAIL",
                        metadata);

                // The throwable's message is passed as is and may be null when the exception
                // carries none.
                callback.onError(t.getMessage());
            }
        });
    }
    
    /**
     * Mirrors login step for step, with the register endpoint, "Registration failed" as the
     * fallback message, and auth_register and AUTH_REGISTER_* in the error reports. A successful
     * registration leaves the user logged in the same way.
     */
    public void register(String email, String username, String password, final AuthCallback callback) {
        ApiResponses.RegisterRequest request = new ApiResponses.RegisterRequest(email, username, password);
        
        Call<ApiResponses.AuthResponse> call = RetrofitClient.getApiService().register(request);
        
        call.enqueue(new Callback<ApiResponses.AuthResponse>() {
            @Override
            public void onResponse(Call<ApiResponses.AuthResponse> call, Response<ApiResponses.AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponses.AuthResponse authResponse = response.body();
                    if (authResponse.success && authResponse.user != null) {
                        User user = authResponse.user;
                        boolean isSuperAdmin = isSuperAdminUser(user);
                        
                        // Save to preferences
                        preferencesManager.setUserId(user.getId());
                        preferencesManager.setUserEmail(user.getEmail());
                        preferencesManager.setUserToken(user.getToken());
                        preferencesManager.setSubscriptionPlan(user.getSubscription());
                        preferencesManager.setSubscriptionExpiry(user.getSubscriptionExpiry());
                        preferencesManager.setIsSuperAdmin(isSuperAdmin);
                        preferencesManager.setIsLoggedIn(true);
                        
                        // Save to SQLite
                        dbRepository.saveUser(
                            user.getId(),
                            user.getEmail(),
                            user.getUsername(),
                            user.getSubscription(),
                            user.getSubscriptionExpiry(),
                            true,
                            isSuperAdmin
                        );
                        
                        Log.d(TAG, "Registration successful - user saved to SQLite");
                        callback.onSuccess(user);
                    } else {
                        callback.onError(authResponse.message != null ? authResponse.message : "Registration failed");
                    }
                } else {
                    String message = "Server error: " + response.code();
                    try {
                        if (response.errorBody() != null) {
                            // Same single read of the error body as in login; any parse failure
                            // keeps "Server error: <code>".
                            String raw = response.errorBody().string();
                            JSONObject json = new JSONObject(raw);
                            String backendMessage = json.optString("message", "").trim();
                            if (!backendMessage.isEmpty()) {
                                message = backendMessage;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("phase", "auth_register");
                    metadata.put("email", email);
                    metadata.put("http_code", response.code());
                    AndroidLogReporter.reportPrintError(
                            context,
                            TAG,
                            "Registro API rechazado",
                            null,
                            "AUTH_REGISTER_HTTP_" + response.code(),
                            metadata);

                    callback.onError(message);
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponses.AuthResponse> call, Throwable t) {
                Log.e(TAG, "Registration failed", t);

                Map<String, Object> metadata = new HashMap<>();
                metadata.put("phase", "auth_register");
                metadata.put("email", email);
                metadata.put("reason", "network_or_transport_failure");
                AndroidLogReporter.reportPrintError(
                        context,
                        TAG,
                        "Registro API onFailure",
                        t,
                        "AUTH_REGISTER_NETWORK_FAIL",
                        metadata);

                callback.onError(t.getMessage());
            }
        });
    }
    
    /**
     * Runs synchronously in this order: local database, session preferences, then the Retrofit
     * client. No request is sent to the server.
     */
    public void logout() {
        // Clear SQLite data
        dbRepository.clearAll();
        
        // Clear session data but preserve activation
        preferencesManager.clearSessionKeepActivation();
        
        // Reset Retrofit client
        RetrofitClient.resetClient();
        
        Log.d(TAG, "Logout successful - session cleared (activation preserved)");
    }
    
    /**
     * Reflects only the stored preference flag; it does not check that a token is present or still
     * valid.
     */
    public boolean isLoggedIn() {
        return preferencesManager.isLoggedIn();
    }

    /**
     * Callers here only pass a non-null user, so this delegates to User.isSuperAdmin; the null
     * check returns false for any other caller.
     */
    private boolean isSuperAdminUser(User user) {
        if (user == null) {
            return false;
        }

        return user.isSuperAdmin();
    }
}
