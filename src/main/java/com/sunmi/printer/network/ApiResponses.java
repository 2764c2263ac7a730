/*
 * Holds the JSON request and response bodies for the backend API as public static nested classes
 * that Gson maps through @SerializedName. Those annotations decide the wire keys, which mix
 * snake_case and camelCase, so changing one changes the JSON sent or read. Response classes carry
 * a success flag plus some of data, message, status and error_code. Request classes fill every
 * field from their constructor. BootstrapResponse nests BootstrapData and then RemoteConfig, and
 * both enrollment requests embed DeviceInfoPayload.
 */
package com.sunmi.printer.network;

import com.google.gson.annotations.SerializedName;
import com.sunmi.printer.models.Device;
import com.sunmi.printer.models.User;

import java.util.List;

public class ApiResponses {
    
    /**
     * Envelope for the config options call, whose data key is an object holding two string lists.
     * A key missing from the JSON leaves its field null, so check the envelope and the lists
     * before use.
     */
    public static class ConfigOptionsResponse {
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("data")
        public ConfigData data;
    }
    
    /**
     * Allowed values offered for connection type and printer size, kept as plain strings.
     */
    public static class ConfigData {
        @SerializedName("connection_types")
        public List<String> connectionTypes;
        
        @SerializedName("printer_sizes")
        public List<String> printerSizes;
    }
    
    /**
     * Unlike ConfigOptionsResponse, the data key here is a JSON array, mapped straight into a list
     * of models.
     */
    public static class ModelsResponse {
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("data")
        public List<SunmiModel> models;
    }
    
    /**
     * One selectable model, with id, display label and series all read as strings.
     */
    public static class SunmiModel {
        @SerializedName("id")
        public String id;
        
        @SerializedName("label")
        public String label;
        
        @SerializedName("series")
        public String series;
    }
    
    /**
     * Result of creating a device: the saved device under data and a message, read alongside
     * success.
     */
    public static class DeviceCreateResponse {
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("data")
        public Device device;
        
        @SerializedName("message")
        public String message;
    }
    
    /**
     * The Java fields are camelCase, but printerSize and connectionType go out under the keys
     * printer_size and connection_type.
     */
    public static class CreateDeviceRequest {
        @SerializedName("name")
        public String name;
        
        @SerializedName("model")
        public String model;
        
        @SerializedName("printer_size")
        public String printerSize;
        
        @SerializedName("connection_type")
        public String connectionType;
        
        public CreateDeviceRequest(String name, String model, String printerSize, String connectionType) {
            this.name = name;
            this.model = model;
            this.printerSize = printerSize;
            this.connectionType = connectionType;
        }
    }
    
    /**
     * Sends its id under the camelCase key deviceId, whereas AndroidErrorLogRequest uses
     * device_id; each annotation sets its own key independently.
     */
    public static class TestPrintRequest {
        @SerializedName("deviceId")
        public String deviceId;
        
        @SerializedName("content")
        public String content;
        
        public TestPrintRequest(String deviceId, String content) {
            this.deviceId = deviceId;
            this.content = content;
        }
    }
    
    /**
     * Print acknowledgement, carrying the job id that getPrintStatus takes as its path segment
     * plus a status string.
     */
    public static class PrintResponse {
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("jobId")
        public String jobId;
        
        @SerializedName("status")
        public String status;
        
        @SerializedName("message")
        public String message;
    }
    
    /**
     * The device list arrives under data as an array of Device objects.
     */
    public static class DeviceListResponse {
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("data")
        public List<Device> devices;
        
        @SerializedName("message")
        public String message;
    }

    // Auth responses
    public static class AuthResponse {
        /**
         * Returned by both login and register; on success the user object comes under data.
         */
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("data")
        public User user;
        
        @SerializedName("message")
        public String message;
    }

    /**
     * Credentials posted to the login endpoint under the keys email and password.
     */
    public static class LoginRequest {
        @SerializedName("email")
        public String email;
        
        @SerializedName("password")
        public String password;
        
        public LoginRequest(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Registration adds a username to the email and password that login sends.
     */
    public static class RegisterRequest {
        @SerializedName("email")
        public String email;
        
        @SerializedName("username")
        public String username;
        
        @SerializedName("password")
        public String password;
        
        public RegisterRequest(String email, String username, String password) {
            this.email = email;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Reads only success and message; Gson skips any other keys in the reply.
     */
    public static class GenericResponse {
        @SerializedName("success")
        public boolean success;

        @SerializedName("message")
        public String message;
    }

    /**
     * Error report sent to the logging endpoint, with eleven snake_case fields set positionally by
     * the constructor. Argument order matters: swapping two adjacent String arguments compiles but
     * sends values under the wrong keys.
     */
    public static class AndroidErrorLogRequest {
        @SerializedName("device_id")
        public String deviceId;

        @SerializedName("serial")
        public String serial;

        @SerializedName("hardware_id")
        public String hardwareId;

        @SerializedName("app_version")
        public String appVersion;

        @SerializedName("source")
        public String source;

        @SerializedName("level")
        public String level;

        @SerializedName("error_code")
        public String errorCode;

        @SerializedName("message")
        public String message;

        @SerializedName("exception")
        public String exception;

        @SerializedName("stack_trace")
        public String stackTrace;

        /**
         * Declared as Object, so Gson serializes whatever runtime type is passed in, for example a
         * Map or a model object.
         */
        @SerializedName("payload")
        public Object payload;

        public AndroidErrorLogRequest(
                String deviceId,
                String serial,
                String hardwareId,
                String appVersion,
                String source,
                String level,
                String errorCode,
                String message,
                String exception,
                String stackTrace,
                Object payload
        ) {
            this.deviceId = deviceId;
            this.serial = serial;
            this.hardwareId = hardwareId;
            this.appVersion = appVersion;
            this.source = source;
            this.level = level;
            this.errorCode = errorCode;
            this.message = message;
            this.exception = exception;
            this.stackTrace = stackTrace;
            this.payload = payload;
        }
    }

    /**
     * Shared reply for all three bootstrap calls and machine enroll; error_code sits beside
     * message so failures can be told apart without parsing text.
     */
    public static class BootstrapResponse {
        @SerializedName("success")
        public boolean success;

        @SerializedName("data")
        public BootstrapData data;

        @SerializedName("error_code")
        public String errorCode;

        @SerializedName("message")
        public String message;
    }

    /**
     * Keys here are camelCase, unlike most license types. deviceTokenExpiresAt stays a raw string
     * and is not parsed into a time.
     */
    public static class BootstrapData {
        @SerializedName("serial")
        public String serial;

        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("machineSerial")
        public String machineSerial;

        @SerializedName("configVersion")
        public String configVersion;

        @SerializedName("remoteConfig")
        public RemoteConfig remoteConfig;

        @SerializedName("deviceToken")
        public String deviceToken;

        @SerializedName("deviceTokenExpiresAt")
        public String deviceTokenExpiresAt;
    }

    /**
     * Server-driven settings delivered inside the bootstrap data.
     */
    public static class RemoteConfig {
        @SerializedName("apiBaseUrl")
        public String apiBaseUrl;

        @SerializedName("totemUrlInternet")
        public String totemUrlInternet;

        @SerializedName("totemUrlLocal")
        public String totemUrlLocal;

        /**
         * A primitive boolean, so a missing key reads as false.
         */
        @SerializedName("useLocalUrl")
        public boolean useLocalUrl;

        /**
         * Boxed types stay null when the key is absent, so a missing value can be told apart from
         * false or zero, unlike useLocalUrl.
         */
        @SerializedName("kioskChannelDisabled")
        public Boolean kioskChannelDisabled;

        @SerializedName("browserKeyboardType")
        public String browserKeyboardType;

        @SerializedName("printWidthPercent")
        public Integer printWidthPercent;
    }

    /**
     * Reply to license verify and activate. A status appears both at top level and inside data,
     * and the two are mapped separately.
     */
    public static class ActivationResponse {
        @SerializedName("success")
        public boolean success;

        @SerializedName("status")
        public String status;

        @SerializedName("data")
        public ActivationData data;

        @SerializedName("message")
        public String message;

        @SerializedName("error_code")
        public String errorCode;
    }

    /**
     * activated_at is kept as the server's string, with no date parsing.
     */
    public static class ActivationData {
        @SerializedName("serial")
        public String serial;

        @SerializedName("hardware_id")
        public String hardwareId;

        @SerializedName("activated_at")
        public String activatedAt;

        @SerializedName("status")
        public String status;
    }

    /**
     * Pairs a license serial with a hardware id under snake_case keys.
     */
    public static class VerifyRequest {
        @SerializedName("serial")
        public String serial;

        @SerializedName("hardware_id")
        public String hardwareId;

        public VerifyRequest(String serial, String hardwareId) {
            this.serial = serial;
            this.hardwareId = hardwareId;
        }
    }

    /**
     * Nested under device_info in both ActivateRequest and MachineEnrollRequest.
     */
    public static class DeviceInfoPayload {
        @SerializedName("manufacturer")
        public String manufacturer;

        @SerializedName("model")
        public String model;

        @SerializedName("android_version")
        public String androidVersion;

        public DeviceInfoPayload(String manufacturer, String model, String androidVersion) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.androidVersion = androidVersion;
        }
    }

    /**
     * Activation body: license serial, hardware id and app version, plus the device_info object.
     */
    public static class ActivateRequest {
        @SerializedName("serial")
        public String serial;

        @SerializedName("hardware_id")
        public String hardwareId;

        @SerializedName("app_version")
        public String appVersion;

        @SerializedName("device_info")
        public DeviceInfoPayload deviceInfo;

        public ActivateRequest(String serial, String hardwareId, String appVersion, DeviceInfoPayload deviceInfo) {
            this.serial = serial;
            this.hardwareId = hardwareId;
            this.appVersion = appVersion;
            this.deviceInfo = deviceInfo;
        }
    }

    /** Corpo do POST license/machine-enroll. */
    public static class MachineEnrollRequest {
        /**
         * Carries the same fields as ActivateRequest plus machine_serial.
         */
        @SerializedName("machine_serial")
        public String machineSerial;

        @SerializedName("serial")
        public String serial;

        @SerializedName("hardware_id")
        public String hardwareId;

        @SerializedName("app_version")
        public String appVersion;

        @SerializedName("device_info")
        public DeviceInfoPayload deviceInfo;

        public MachineEnrollRequest(String machineSerial, String serial, String hardwareId,
                String appVersion, DeviceInfoPayload deviceInfo) {
            this.machineSerial = machineSerial;
            this.serial = serial;
            this.hardwareId = hardwareId;
            this.appVersion = appVersion;
            this.deviceInfo = deviceInfo;
        }
    }
}
