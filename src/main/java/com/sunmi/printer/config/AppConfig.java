package com.sunmi.printer.config;

/**
 * Build-time settings for the backend, the totem browser and the printer. USE_PRODUCTION_SERVER
 * picks which host set feeds the derived URLs.
 */
public class AppConfig {

    // =====================================================================
    // TOGGLE DE ENTORNO (cambiar aquí)
    // =====================================================================
    // true  -> apunta a produccion (API HTTPS en dominio)
    // false -> apunta a desarrollo LAN (API HTTP en 192.168.88.82)
    public static final boolean USE_PRODUCTION_SERVER = true;

    // --- Configuracion DEV (LAN) ---
    public static final String DEV_SCHEME = "http";
    public static final String DEV_HOST = "192.168.88.82";
    public static final int DEV_API_PORT = 8000;
    public static final int DEV_BROWSER_PORT = 8001;

    // --- Configuracion PROD ---
    public static final String PROD_SCHEME = "https";
    public static final String PROD_API_HOST = "backend.example";
    public static final String PROD_BROWSER_HOST = "storefront.example";

    /**
     * These ternaries use only constants, so the results are compile-time constants that Java
     * inlines into classes that read them. Changing the toggle therefore needs those classes
     * rebuilt, not just this one.
     */
    private static final String ACTIVE_SCHEME = USE_PRODUCTION_SERVER ? PROD_SCHEME : DEV_SCHEME;
    private static final String ACTIVE_API_HOST = USE_PRODUCTION_SERVER ? PROD_API_HOST : DEV_HOST;
    private static final String ACTIVE_BROWSER_HOST = USE_PRODUCTION_SERVER ? PROD_BROWSER_HOST : DEV_HOST;
    private static final String ACTIVE_API_PORT = USE_PRODUCTION_SERVER ? "" : ":" + DEV_API_PORT;
    private static final String ACTIVE_BROWSER_PORT = USE_PRODUCTION_SERVER ? "" : ":" + DEV_BROWSER_PORT;

    // URLs de la API del backend
    public static final String API_BASE_URL = ACTIVE_SCHEME + "://" + ACTIVE_API_HOST + ACTIVE_API_PORT + "/api/";
    public static final String LOGIN_ENDPOINT = "auth/login";
    public static final String REGISTER_ENDPOINT = "auth/register";
    public static final String PRINT_ENDPOINT = "print";
    public static final String TEST_PRINT_ENDPOINT = "print/test";

    // Timeouts de conexión
    public static final int CONNECTION_TIMEOUT = 30;
    public static final int READ_TIMEOUT = 30;
    public static final int WRITE_TIMEOUT = 30;

    // URL del navegador web para totem (hacia servidor de produccion)
    public static final String TOTEM_URL_LAN = ACTIVE_SCHEME + "://" + ACTIVE_BROWSER_HOST + ACTIVE_BROWSER_PORT + "/totem";
    public static final String TOTEM_URL_LOCALHOST = "http://127.0.0.1:8001/totem";
    /**
     * Used as the browser start page; it follows the toggle through TOTEM_URL_LAN.
     */
    public static final String DEFAULT_BROWSER_URL = TOTEM_URL_LAN;

    /**
     * Returns the ":port" suffix, or "" when the port is the scheme's default or not positive. For
     * example ("http", 8000) gives ":8000", ("https", 443) gives "", and ("http", 0) gives "".
     */
    private static String appendPort(String scheme, int port) {
        if (("https".equalsIgnoreCase(scheme) && port == 443) || ("http".equalsIgnoreCase(scheme) && port == 80)) {
            return "";
        }
        return port > 0 ? ":" + port : "";
    }

    // Tipos de conexión soportados
    public enum ConnectionType {
        USB("USB"),
        ETHERNET("Ethernet"),
        BLUETOOTH("Bluetooth"),
        WIFI("WiFi");

        private final String value;

        ConnectionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Tamaños de impresora soportados
    public enum PrinterSize {
        SIZE_80MM("80mm"),
        SIZE_57MM("57mm");

        private final String value;

        PrinterSize(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Planes de suscripción
    public enum SubscriptionPlan {
        FREE("free"),
        MONTHLY("monthly"),
        ANNUAL("annual");

        private final String value;

        SubscriptionPlan(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Intent para "imprimir texto"
    public static final String ACTION_PRINT_TEXT = "com.sunmi.printer.action.PRINT_TEXT";
    public static final String EXTRA_PRINT_CONTENT = "com.sunmi.printer.extra.PRINT_CONTENT";
    public static final String EXTRA_PRINT_MIME = "com.sunmi.printer.extra.PRINT_MIME";
    public static final String EXTRA_PRINT_SOURCE_URI = "com.sunmi.printer.extra.PRINT_SOURCE_URI";

    // Ajuste específico K2 para corte de ticket en modo raw.
    // ESC/POS: GS V 66 n (avanza n líneas y corta parcial)
    public static final int K2_WRAP_LINES_NO_CUT = 0;
    public static final int K2_WRAP_LINES_BEFORE_CUT = 1;

    // SDK Sunmi ExternalPrinter cutter mode:
    // 0 = full cut, 1 = partial cut (solo K2)
    public static final boolean K2_ENABLE_CUT = true;
    public static final int K2_EXT_CUT_MODE_FULL = 0;
    public static final int K2_EXT_CUT_MODE_PARTIAL = 1;
    /**
     * Must be one of the two modes above; 0 gives a full cut and 1 a partial cut.
     */
    public static final int K2_EXT_CUT_MODE = K2_EXT_CUT_MODE_FULL;
}
