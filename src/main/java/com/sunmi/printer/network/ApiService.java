/*
 * Declares the backend HTTP endpoints as a Retrofit interface. Each method returns an unexecuted
 * Call that the caller runs with execute or enqueue, and its path is resolved against the Retrofit
 * base URL. Device and print calls take the whole Authorization header value as an argument. Auth,
 * logging and most license calls send no credentials, while the token-based bootstrap sends
 * X-Device-Token. Bodies and replies are the ApiResponses types, except where Device or PrintJob
 * map directly.
 */
package com.sunmi.printer.network;

import com.sunmi.printer.models.Device;
import com.sunmi.printer.models.PrintJob;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    
    @GET("config-options")
    Call<ApiResponses.ConfigOptionsResponse> getConfigOptions();
    
    @GET("models")
    Call<ApiResponses.ModelsResponse> getModels();
    
    /**
     * The header value is sent exactly as given, so any scheme prefix must already be in the
     * string.
     */
    @GET("devices")
    Call<ApiResponses.DeviceListResponse> getDevices(@Header("Authorization") String authorization);
    
    /**
     * Returns a bare Device, with no success/data envelope unlike getDevices; the id fills the
     * {id} path segment.
     */
    @GET("devices/{id}")
    Call<Device> getDevice(@Path("id") String deviceId, @Header("Authorization") String authorization);
    
    @POST("devices")
    Call<ApiResponses.DeviceCreateResponse> createDevice(@Body ApiResponses.CreateDeviceRequest request, @Header("Authorization") String authorization);

    /**
     * Posts the PrintJob model itself as the body. getPrintStatus then takes the returned jobId
     * and reads back a bare PrintJob.
     */
    @POST("print")
    Call<ApiResponses.PrintResponse> sendPrintJob(@Body PrintJob printJob, @Header("Authorization") String authorization);

    @GET("print/{jobId}")
    Call<PrintJob> getPrintStatus(@Path("jobId") String jobId, @Header("Authorization") String authorization);

    @POST("print/test")
    Call<ApiResponses.PrintResponse> sendTestPrint(@Body ApiResponses.TestPrintRequest request, @Header("Authorization") String authorization);

    // Auth endpoints
    @POST("auth/login")
    Call<ApiResponses.AuthResponse> login(@Body ApiResponses.LoginRequest request);

    @POST("auth/register")
    Call<ApiResponses.AuthResponse> register(@Body ApiResponses.RegisterRequest request);

    @POST("logs/android-error")
    Call<ApiResponses.GenericResponse> reportAndroidErrorLog(@Body ApiResponses.AndroidErrorLogRequest request);

    @GET("license/bootstrap")
    Call<ApiResponses.BootstrapResponse> bootstrapConfig(
            @Query("serial") String serial,
            @Query("hardware_id") String hardwareId
    );

     /**
      * Same reply type as bootstrapConfig, but the lookup is keyed by machine serial.
      */
     @GET("license/machine-bootstrap")
     Call<ApiResponses.BootstrapResponse> machineBootstrapConfig(
         @Query("machine_serial") String machineSerial,
         @Query("hardware_id") String hardwareId
     );

    @POST("license/machine-enroll")
    Call<ApiResponses.BootstrapResponse> machineEnroll(@Body ApiResponses.MachineEnrollRequest request);

     /**
      * The device token goes in a header, not the query, and hardware_id is still sent for
      * matching.
      */
     @GET("license/config-bootstrap")
     Call<ApiResponses.BootstrapResponse> configBootstrapWithToken(
         @Header("X-Device-Token") String deviceToken,
         @Query("hardware_id") String hardwareId
     );

    /**
     * Verification is a GET with query parameters; activateLicense below posts a JSON body with
     * device info.
     */
    @GET("license/verify")
    Call<ApiResponses.ActivationResponse> verifyLicense(
            @Query("serial") String serial,
            @Query("hardware_id") String hardwareId
    );

    @POST("license/activate")
    Call<ApiResponses.ActivationResponse> activateLicense(@Body ApiResponses.ActivateRequest request);
}
