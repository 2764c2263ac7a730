/*
 * Stores the app's session, device, printer, kiosk-browser and remote-sync settings in one
 * encrypted SharedPreferences file, reached through a lazily created process-wide singleton. Each
 * setter writes a single key through apply(), and each getter reads it back with a fixed default.
 * A few setters and getters normalize their values: width is clamped, and URL type and keyboard
 * type are folded to two allowed strings. getActiveBrowserUrl chooses among the internet, local
 * and legacy URLs by the active type. clearSessionKeepActivation wipes the file but writes back
 * device-level settings, while clearAll removes every key.
 */
package com.sunmi.printer.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class PreferencesManager {

    private static final String PREFERENCES_NAME = "sunmi_printer_prefs";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_PRINTER_SIZE = "printer_size";
    private static final String KEY_PRINT_WIDTH_PERCENT = "print_width_percent";
    private static final String KEY_CONNECTION_TYPE = "connection_type";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_SUBSCRIPTION_PLAN = "subscription_plan";
    private static final String KEY_SUBSCRIPTION_EXPIRY = "subscription_expiry";
    private static final String KEY_ACTIVATION_SERIAL = "activation_serial";
    private static final String KEY_MACHINE_SERIAL = "machine_serial";
    private static final String KEY_IS_SUPER_ADMIN = "is_super_admin";
    private static final String KEY_BROWSER_URL = "browser_url";
    private static final String KEY_BROWSER_URL_INTERNET = "browser_url_internet";
    private static final String KEY_BROWSER_URL_LOCAL = "browser_url_local";
    private static final String KEY_BROWSER_URL_ACTIVE_TYPE = "browser_url_active_type";
    private static final String KEY_KIOSK_CHANNEL_DISABLED = "kiosk_channel_disabled";
    private static final String KEY_BROWSER_KEYBOARD_TYPE = "browser_keyboard_type";
    private static final String KEY_REMOTE_API_BASE_URL = "remote_api_base_url";
    private static final String KEY_DEVICE_ACCESS_TOKEN = "device_access_token";
    private static final String KEY_DEVICE_ACCESS_TOKEN_EXPIRES_AT = "device_access_token_expires_at";
    private static final String KEY_LAST_CONFIG_VERSION = "last_config_version";
    private static final String KEY_LAST_REMOTE_SYNC_AT = "last_remote_sync_at";
    
    public static final String BROWSER_URL_TYPE_INTERNET = "internet";
    public static final String BROWSER_URL_TYPE_LOCAL = "local";
    public static final String KEYBOARD_TYPE_LETTERS = "letters";
    public static final String KEYBOARD_TYPE_NUMERIC = "numeric";

    /**
     * Created on the first getInstance call and reused afterwards, so any Context passed on later
     * calls is ignored.
     */
    private static PreferencesManager instance;
    /**
     * The backing store that every accessor reads and writes; it is only assigned when the
     * encrypted file opens successfully in the constructor.
     */
    private SharedPreferences encryptedSharedPreferences;

    private PreferencesManager(Context context) {
        try {
            // The master key uses AES-256-GCM and is kept in the Android keystore; keys and values
            // in the file are encrypted with it.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Key names are encrypted deterministically with AES256_SIV, so the same key always
            // maps to the same stored entry and lookups work; values use AES256_GCM.
            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    PREFERENCES_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // A failure to build the key or open the file is only printed, so the constructor
            // still completes and the field keeps its default null.
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each construct an
     * instance and open the file twice.
     */
    public static synchronized PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }
        return instance;
    }

    // Token de autenticación
    public void setUserToken(String token) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        encryptedSharedPreferences.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    public String getUserToken() {
        return encryptedSharedPreferences.getString(KEY_USER_TOKEN, null);
    }

    // ID de usuario
    public void setUserId(String userId) {
        encryptedSharedPreferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserId() {
        return encryptedSharedPreferences.getString(KEY_USER_ID, null);
    }

    // Email de usuario
    public void setUserEmail(String email) {
        encryptedSharedPreferences.edit().putString(KEY_USER_EMAIL, email).apply();
    }

    public String getUserEmail() {
        return encryptedSharedPreferences.getString(KEY_USER_EMAIL, null);
    }

    // ID del dispositivo
    public void setDeviceId(String deviceId) {
        encryptedSharedPreferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public String getDeviceId() {
        return encryptedSharedPreferences.getString(KEY_DEVICE_ID, null);
    }

    // Modelo de dispositivo
    public void setDeviceModel(String model) {
        encryptedSharedPreferences.edit().putString(KEY_DEVICE_MODEL, model).apply();
    }

    public String getDeviceModel() {
        return encryptedSharedPreferences.getString(KEY_DEVICE_MODEL, null);
    }

    // Tamaño de impresora
    public void setPrinterSize(String size) {
        encryptedSharedPreferences.edit().putString(KEY_PRINTER_SIZE, size).apply();
    }

    public String getPrinterSize() {
        // With no size stored this returns "80mm", which matches AppConfig.PrinterSize.SIZE_80MM's
        // value.
        return encryptedSharedPreferences.getString(KEY_PRINTER_SIZE, "80mm");
    }

    // Ancho de impresion en porcentaje (relativo al ancho base de la impresora)
    public void setPrintWidthPercent(int percent) {
        // Clamps to the range 0 to 150 before saving; for example 200 is stored as 150, -5 as 0,
        // and 120 is kept as is.
        int safePercent = Math.max(0, Math.min(150, percent));
        encryptedSharedPreferences.edit().putInt(KEY_PRINT_WIDTH_PERCENT, safePercent).apply();
    }

    public int getPrintWidthPercent() {
        // Returns 100 until a width has been saved, meaning the full base width of the printer.
        return encryptedSharedPreferences.getInt(KEY_PRINT_WIDTH_PERCENT, 100);
    }

    // Tipo de conexión
    public void setConnectionType(String connectionType) {
        encryptedSharedPreferences.edit().putString(KEY_CONNECTION_TYPE, connectionType).apply();
    }

    public String getConnectionType() {
        return encryptedSharedPreferences.getString(KEY_CONNECTION_TYPE, null);
    }

    // Estado de sesión
    public void setIsLoggedIn(boolean isLoggedIn) {
        encryptedSharedPreferences.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return encryptedSharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    // Plan de suscripción
    public void setSubscriptionPlan(String plan) {
        encryptedSharedPreferences.edit().putString(KEY_SUBSCRIPTION_PLAN, plan).apply();
    }

    public String getSubscriptionPlan() {
        // Returns "free", the value of SubscriptionPlan.FREE, when no plan has been stored.
        return encryptedSharedPreferences.getString(KEY_SUBSCRIPTION_PLAN, "free");
    }

    // Fecha de expiración de suscripción
    public void setSubscriptionExpiry(String expiry) {
        // A null expiry is saved as an empty string, so the getter returns "" both when nothing is
        // stored and after a null is saved.
        encryptedSharedPreferences.edit().putString(KEY_SUBSCRIPTION_EXPIRY, expiry != null ? expiry : "").apply();
    }

    public String getSubscriptionExpiry() {
        return encryptedSharedPreferences.getString(KEY_SUBSCRIPTION_EXPIRY, "");
    }

    // Serial de activación del dispositivo
    public void setActivationSerial(String serial) {
        encryptedSharedPreferences.edit().putString(KEY_ACTIVATION_SERIAL, serial).apply();
    }

    public String getActivationSerial() {
        return encryptedSharedPreferences.getString(KEY_ACTIVATION_SERIAL, null);
    }

    public void setMachineSerial(String serial) {
        encryptedSharedPreferences.edit().putString(KEY_MACHINE_SERIAL, serial).apply();
    }

    public String getMachineSerial() {
        return encryptedSharedPreferences.getString(KEY_MACHINE_SERIAL, null);
    }

    /**
     * The device counts as activated only when the serial has some non-whitespace text; null, ""
     * and "   " all return false.
     */
    public boolean isActivated() {
        String serial = getActivationSerial();
        return serial != null && !serial.trim().isEmpty();
    }
    
    public void setIsSuperAdmin(boolean isAdmin) {
        encryptedSharedPreferences.edit().putBoolean(KEY_IS_SUPER_ADMIN, isAdmin).apply();
    }
    
    public boolean isSuperAdmin() {
        return encryptedSharedPreferences.getBoolean(KEY_IS_SUPER_ADMIN, false);
    }
    
    // URL personalizada para el navegador (totem)
    public void setBrowserUrl(String url) {
        encryptedSharedPreferences.edit().putString(KEY_BROWSER_URL, url).apply();
    }

    public String getBrowserUrl() {
        return encryptedSharedPreferences.getString(KEY_BROWSER_URL, "");
    }

    // URL de giro (internet)
    public void setBrowserUrlInternet(String url) {
        encryptedSharedPreferences.edit().putString(KEY_BROWSER_URL_INTERNET, url).apply();
    }

    public String getBrowserUrlInternet() {
        return encryptedSharedPreferences.getString(KEY_BROWSER_URL_INTERNET, "");
    }

    // URL de giro (LAN)
    public void setBrowserUrlLocal(String url) {
        encryptedSharedPreferences.edit().putString(KEY_BROWSER_URL_LOCAL, url).apply();
    }

    public String getBrowserUrlLocal() {
        return encryptedSharedPreferences.getString(KEY_BROWSER_URL_LOCAL, "");
    }

    // Tipo de URL activa
    public void setActiveBrowserUrlType(String type) {
        // Any input other than "local" in any letter case, including null, is stored as
        // "internet"; for example "LOCAL" is saved as "local" and "lan" as "internet".
        String safeType = BROWSER_URL_TYPE_LOCAL.equalsIgnoreCase(type)
                ? BROWSER_URL_TYPE_LOCAL
                : BROWSER_URL_TYPE_INTERNET;
        encryptedSharedPreferences.edit().putString(KEY_BROWSER_URL_ACTIVE_TYPE, safeType).apply();
    }

    public String getActiveBrowserUrlType() {
        String stored = encryptedSharedPreferences.getString(KEY_BROWSER_URL_ACTIVE_TYPE, BROWSER_URL_TYPE_INTERNET);
        // The stored value is normalized again on read, so the result is always exactly one of the
        // two type constants.
        return BROWSER_URL_TYPE_LOCAL.equalsIgnoreCase(stored) ? BROWSER_URL_TYPE_LOCAL : BROWSER_URL_TYPE_INTERNET;
    }

    /**
     * The URL for the active type is preferred and the other type is the fallback; a value made
     * only of whitespace counts as missing.
     */
    public String getActiveBrowserUrl() {
        String activeType = getActiveBrowserUrlType();
        String internet = getBrowserUrlInternet();
        String local = getBrowserUrlLocal();
        String legacy = getBrowserUrl();

        // Example: with type local, local set to "  " and internet set to a real address, the
        // local check fails on trim and the internet address is returned.
        if (BROWSER_URL_TYPE_LOCAL.equals(activeType)) {
            if (local != null && !local.trim().isEmpty()) return local;
            if (internet != null && !internet.trim().isEmpty()) return internet;
        } else {
            if (internet != null && !internet.trim().isEmpty()) return internet;
            if (local != null && !local.trim().isEmpty()) return local;
        }
        // When both typed URLs are blank, the single legacy URL is returned, which is "" if it was
        // never set.
        return legacy;
    }

    // Kiosco: ocultar opciones, ajustes y salida de app
    public void setKioskChannelDisabled(boolean disabled) {
        encryptedSharedPreferences.edit().putBoolean(KEY_KIOSK_CHANNEL_DISABLED, disabled).apply();
    }

    public boolean isKioskChannelDisabled() {
        return encryptedSharedPreferences.getBoolean(KEY_KIOSK_CHANNEL_DISABLED, false);
    }

    // Tipo de teclado del navegador embebido (letras/numerico)
    public void setBrowserKeyboardType(String keyboardType) {
        // Only "numeric" in any letter case selects the numeric keyboard; null and any other text
        // are stored as "letters".
        String safeType = KEYBOARD_TYPE_NUMERIC.equalsIgnoreCase(keyboardType)
                ? KEYBOARD_TYPE_NUMERIC
                : KEYBOARD_TYPE_LETTERS;
        encryptedSharedPreferences.edit().putString(KEY_BROWSER_KEYBOARD_TYPE, safeType).apply();
    }

    public String getBrowserKeyboardType() {
        String stored = encryptedSharedPreferences.getString(KEY_BROWSER_KEYBOARD_TYPE, KEYBOARD_TYPE_LETTERS);
        return KEYBOARD_TYPE_NUMERIC.equalsIgnoreCase(stored) ? KEYBOARD_TYPE_NUMERIC : KEYBOARD_TYPE_LETTERS;
    }

    // Integracion remota
    public void setRemoteApiBaseUrl(String apiBaseUrl) {
        encryptedSharedPreferences.edit().putString(KEY_REMOTE_API_BASE_URL, apiBaseUrl).apply();
    }

    public String getRemoteApiBaseUrl() {
        return encryptedSharedPreferences.getString(KEY_REMOTE_API_BASE_URL, null);
    }

    public void setDeviceAccessToken(String token) {
        encryptedSharedPreferences.edit().putString(KEY_DEVICE_ACCESS_TOKEN, token).apply();
    }

    public String getDeviceAccessToken() {
        return encryptedSharedPreferences.getString(KEY_DEVICE_ACCESS_TOKEN, null);
    }

    /**
     * Stored as the caller's text without parsing, so the format of the expiry is up to the
     * caller.
     */
    public void setDeviceAccessTokenExpiresAt(String isoDateTime) {
        encryptedSharedPreferences.edit().putString(KEY_DEVICE_ACCESS_TOKEN_EXPIRES_AT, isoDateTime).apply();
    }

    public String getDeviceAccessTokenExpiresAt() {
        return encryptedSharedPreferences.getString(KEY_DEVICE_ACCESS_TOKEN_EXPIRES_AT, null);
    }

    public void setLastConfigVersion(String configVersion) {
        encryptedSharedPreferences.edit().putString(KEY_LAST_CONFIG_VERSION, configVersion).apply();
    }

    public String getLastConfigVersion() {
        return encryptedSharedPreferences.getString(KEY_LAST_CONFIG_VERSION, null);
    }

    public void setLastRemoteSyncAt(long timestampMillis) {
        encryptedSharedPreferences.edit().putLong(KEY_LAST_REMOTE_SYNC_AT, timestampMillis).apply();
    }

    public long getLastRemoteSyncAt() {
        // A result of 0 means no sync time has been stored.
        return encryptedSharedPreferences.getLong(KEY_LAST_REMOTE_SYNC_AT, 0L);
    }

    /**
     * Logs out the user while keeping the device set up: the user token, id and email, login flag,
     * subscription, super-admin flag, device id and model, printer size, width and connection type
     * are all dropped.
     */
    public void clearSessionKeepActivation() {
        String activationSerial = getActivationSerial();
        String machineSerial = getMachineSerial();
        String browserUrl = getBrowserUrl();
        String browserUrlInternet = getBrowserUrlInternet();
        String browserUrlLocal = getBrowserUrlLocal();
        String activeType = getActiveBrowserUrlType();
        boolean kioskDisabled = isKioskChannelDisabled();
        String keyboardType = getBrowserKeyboardType();
        String remoteApiBaseUrl = getRemoteApiBaseUrl();
        String deviceAccessToken = getDeviceAccessToken();
        String deviceAccessTokenExpiresAt = getDeviceAccessTokenExpiresAt();
        String lastConfigVersion = getLastConfigVersion();
        // Every kept value must be read before the clear below, because after it the getters
        // return only their defaults.
        long lastRemoteSyncAt = getLastRemoteSyncAt();

        // The clear is applied first, and the writes that follow use separate editors, so the
        // restored keys land after the wipe and are not removed by it.
        encryptedSharedPreferences.edit().clear().apply();

        // Blank strings are not written back, leaving those keys absent; their getters then give
        // the same default they would give for an empty entry.
        if (activationSerial != null && !activationSerial.trim().isEmpty()) {
            setActivationSerial(activationSerial);
        }
        if (machineSerial != null && !machineSerial.trim().isEmpty()) {
            setMachineSerial(machineSerial);
        }
        if (browserUrl != null && !browserUrl.trim().isEmpty()) {
            setBrowserUrl(browserUrl);
        }
        if (browserUrlInternet != null && !browserUrlInternet.trim().isEmpty()) {
            setBrowserUrlInternet(browserUrlInternet);
        }
        if (browserUrlLocal != null && !browserUrlLocal.trim().isEmpty()) {
            setBrowserUrlLocal(browserUrlLocal);
        }
        // These three are always written back because their getters already return a normalized
        // value, so the default type, kiosk flag and keyboard are stored explicitly.
        setActiveBrowserUrlType(activeType);
        setKioskChannelDisabled(kioskDisabled);
        setBrowserKeyboardType(keyboardType);
        if (remoteApiBaseUrl != null && !remoteApiBaseUrl.trim().isEmpty()) {
            setRemoteApiBaseUrl(remoteApiBaseUrl);
        }
        if (deviceAccessToken != null && !deviceAccessToken.trim().isEmpty()) {
            setDeviceAccessToken(deviceAccessToken);
        }
        if (deviceAccessTokenExpiresAt != null && !deviceAccessTokenExpiresAt.trim().isEmpty()) {
            setDeviceAccessTokenExpiresAt(deviceAccessTokenExpiresAt);
        }
        if (lastConfigVersion != null && !lastConfigVersion.trim().isEmpty()) {
            setLastConfigVersion(lastConfigVersion);
        }
        // A sync time of 0 or less is not restored, and the getter falls back to 0 anyway.
        if (lastRemoteSyncAt > 0) {
            setLastRemoteSyncAt(lastRemoteSyncAt);
        }
    }

    // Limpiar todos los datos
    public void clearAll() {
        // Unlike clearSessionKeepActivation this also removes the activation serial, so
        // isActivated returns false afterwards.
        encryptedSharedPreferences.edit().clear().apply();
    }
}
