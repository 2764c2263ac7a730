/*
 * Sends print work either straight to the Sunmi printer through the shared SunmiPrinterManager, or
 * to the backend over Retrofit, printing it on the device once the server answers. The constructor
 * takes the PreferencesManager, DatabaseRepository and printer manager singletons, so every
 * instance shares their state. A backend job always moves in one order: keep the plain text,
 * Base64-encode it for the request, store the plain text in SQLite, send the request, then hand
 * the plain text to printLocallyAfterSync. Most backend failures, and any local print that fails
 * after a backend call, are also passed to reportPrintError before or instead of reaching the
 * caller.
 */
package com.sunmi.printer.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.database.entities.PrintJobEntity;
import com.sunmi.printer.models.PrintJob;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;
import com.sunmi.printer.utils.Base64PrintHelper;
import com.sunmi.printer.utils.TicketFormatter;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Servicio para manejar impresiones.
 */
public class PrintService {

    private static final String TAG = "PrintService";
    /**
     * Held only so reportPrintError can hand it to AndroidLogReporter.
     */
    private final Context context;
    private final PreferencesManager preferencesManager;
    private final DatabaseRepository dbRepository;
    private final SunmiPrinterManager printerManager;

    /**
     * Result of a backend submission; onSuccess gets the server's raw jobId and status, not the
     * "pending" fallback that is written to SQLite.
     */
    public interface PrintCallback {
        void onSuccess(String jobId, String status);
        void onError(String error);
    }

    /**
     * Used by the SDK-only paths, which have no server job id to return.
     */
    public interface DirectPrintCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Receives the status string of a job read back from the backend.
     */
    public interface StatusCallback {
        void onSuccess(String status);
        void onError(String error);
    }

    public PrintService(Context context) {
        this.context = context;
        this.preferencesManager = PreferencesManager.getInstance(context);
        this.dbRepository = DatabaseRepository.getInstance(context);
        this.printerManager = SunmiPrinterManager.getInstance(context);
    }

    // ==========================================
    // IMPRESIÓN DIRECTA (SDK Sunmi)
    // ==========================================

    /**
     * Imprime texto recibido del backend (Base64) en la impresora.
     * Ideal para tickets pre-formateados con columnas pre-calculadas.
     * Pipeline: Base64Decode → FormatForPaper → printFormattedTicket
     *
     * @param base64Content Texto formateado codificado en Base64
     * @param callback      Callback con resultado de la impresión
     */
    public void printDirectly(String base64Content, DirectPrintCallback callback) {
        // Paper size and width percent are read again on every call, so a change in preferences
        // applies to the very next ticket.
        String printerSize = preferencesManager.getPrinterSize();
        int widthPercent = preferencesManager.getPrintWidthPercent();

        // 1. Decodificar Base64 → texto plano
        String decodedText = Base64PrintHelper.prepareForPrint(base64Content);

        // 2. Formatear a ancho de papel (re-alinear columnas, separadores, etc.)
        String formattedTicket = TicketFormatter.formatForPaper(decodedText, printerSize, widthPercent);

        // 3. Imprimir el ticket formateado
        printerManager.printFormattedTicket(formattedTicket, printerSize, new PrinterRepository.PrintCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Impresión directa exitosa");
                callback.onSuccess();
            }
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error impresión directa: " + error);
                callback.onError(error);
            }
        });
    }

    /**
     * Builds no layout here: the item, quantity and price arrays and the total go to the printer
     * manager unchanged, and this layer only logs and forwards the result.
     */
    public void printReceipt(String[] items, int[] quantities, double[] prices, double total, DirectPrintCallback callback) {
        printerManager.printReceipt(items, quantities, prices, total, new PrinterRepository.PrintCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Recibo impreso exitosamente");
                callback.onSuccess();
            }
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error imprimiendo recibo: " + error);
                callback.onError(error);
            }
        });
    }

    public void printQRCode(String content, DirectPrintCallback callback) {
        // Feed and cut are chained inside onSuccess, so they run only if the QR code printed; on
        // error the paper is neither fed nor cut.
        printerManager.printQRCode(content, 8, 1, new PrinterRepository.PrintCallback() {
            @Override
            public void onSuccess() {
                printerManager.lineWrap(3);
                printerManager.cutPaper(true);
                callback.onSuccess();
            }
            @Override
            public void onError(String error) { callback.onError(error); }
        });
    }

    /**
     * Follows the same pattern as printQRCode: three lines of feed and a full cut run only after
     * the bitmap succeeds.
     */
    public void printBitmap(Bitmap bitmap, DirectPrintCallback callback) {
        printerManager.printBitmap(bitmap, new PrinterRepository.PrintCallback() {
            @Override
            public void onSuccess() {
                printerManager.lineWrap(3);
                printerManager.cutPaper(true);
                callback.onSuccess();
            }
            @Override
            public void onError(String error) { callback.onError(error); }
        });
    }

    /**
     * Unlike the QR and bitmap methods, no feed or cut is added, so the caller decides when the
     * ticket ends.
     */
    public void printLogo(String logoUrl, DirectPrintCallback callback) {
        printerManager.printLogo(logoUrl, new PrinterRepository.PrintCallback() {
            @Override
            public void onSuccess() { callback.onSuccess(); }
            @Override
            public void onError(String error) { callback.onError(error); }
        });
    }

    public LiveData<Integer> getPrinterStatusLive() {
        return printerManager.getPrinterStatus();
    }

    public String getActiveChannel() {
        return printerManager.getActiveChannel();
    }

    /**
     * The printer manager is a shared instance, so this polling is also seen by every other
     * PrintService; pair each start with stopPrinterMonitoring.
     */
    public void startPrinterMonitoring() {
        printerManager.startStatusPolling();
    }

    public void stopPrinterMonitoring() {
        printerManager.stopStatusPolling();
    }

    // ==========================================
    // ENVÍO AL BACKEND (API)
    // ==========================================

    public void sendPrintJob(PrintJob printJob, PrintCallback callback) {
        // String concatenation means a missing user token still yields a header, "Bearer null",
        // rather than an exception.
        String token = "Bearer " + preferencesManager.getUserToken();
        String userId = preferencesManager.getUserId();
        String deviceId = printJob.getDeviceId();

        // Obtener el contenido original (texto plano) y codificar en Base64
        String content = printJob.getPrintContent();
        // The plain text is captured in content before the job is overwritten, because SQLite and
        // the local print both need the unencoded text while the request carries Base64; the
        // caller's PrintJob holds the Base64 form from here on.
        String base64Content = Base64PrintHelper.encode(content);

        // Reemplazar en el PrintJob para enviar Base64 al backend
        printJob.setPrintContent(base64Content);

        // Guardar en BD local (guarda el contenido original en SQLite)
        dbRepository.createPrintJob(userId, deviceId, content, localJobId -> {
            // The network request is created only inside this callback, so it starts after the
            // local row exists and localJobId can be used in the response handlers.
            Log.d(TAG, "PrintJob guardado en SQLite local con ID: " + localJobId);

            // Enviar al backend
            RetrofitClient.getApiService().sendPrintJob(printJob, token)
                    .enqueue(new Callback<ApiResponses.PrintResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponses.PrintResponse> call, Response<ApiResponses.PrintResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                ApiResponses.PrintResponse printResponse = response.body();

                                if (printResponse.success) {
                                    // SQLite is updated only for a positive localJobId; otherwise
                                    // the bookkeeping is skipped but the local print and onSuccess
                                    // still happen.
                                    Log.d(TAG, "Print job synced to server: " + printResponse.jobId);

                                    // Marcar como sincronizado y enviado
                                    if (localJobId > 0) {
                                        dbRepository.markPrintJobSynced(localJobId, printResponse.jobId);
                                        // A null server status is stored as "pending" so the row
                                        // never keeps a null status after a sync.
                                        dbRepository.updatePrintJobStatus(localJobId,
                                                printResponse.status != null ? printResponse.status : "pending");
                                    }

                                    // Imprimir localmente después de sincronizar
                                    printLocallyAfterSync(content, deviceId);

                                    // Called as soon as the local print has been started, not when
                                    // it finishes; printLocallyAfterSync only logs or reports its
                                    // own outcome.
                                    callback.onSuccess(printResponse.jobId, printResponse.status);
                                } else {
                                    // The server replied but rejected the job: the row is marked
                                    // failed with the server message, which may be null, and
                                    // nothing is printed.
                                    if (localJobId > 0) {
                                        dbRepository.markPrintJobFailed(localJobId, printResponse.message);
                                    }
                                    reportPrintError("sendPrintJob",
                                            printResponse.message != null ? printResponse.message : "Print failed",
                                            "PRINT_JOB_FAILED", null);
                                    callback.onError(printResponse.message != null ? printResponse.message : "Print failed");
                                }
                            } else {
                                // An HTTP error or an empty body leaves the SQLite row as it was
                                // and prints nothing; only the status code reaches the caller,
                                // e.g. "Server error: 500".
                                reportPrintError("sendPrintJob", "Server error: " + response.code(),
                                        "PRINT_JOB_SERVER_ERROR", null);
                                callback.onError("Server error: " + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponses.PrintResponse> call, Throwable t) {
                            // On a network failure the row stays unsynced in SQLite and the ticket
                            // is still printed locally, yet the caller receives onError, whose
                            // message may be null.
                            Log.e(TAG, "Print job network failed, saved locally in SQLite for later sync", t);

                            // El trabajo ya está en SQLite, se sincronizará después
                            // Pero también imprimir localmente si tenemos el contenido
                            reportPrintError("sendPrintJob", t.getMessage(), "PRINT_JOB_NETWORK_FAILURE", t);
                            printLocallyAfterSync(content, deviceId);
                            callback.onError(t.getMessage());
                        }
                    });
        });
    }

    /**
     * Unlike sendPrintJob, the request is sent without waiting for the SQLite insert, and the
     * stored row is never updated with the server's answer.
     */
    public void sendTestPrint(String deviceId, String content, PrintCallback callback) {
        String token = "Bearer " + preferencesManager.getUserToken();

        // Codificar contenido en Base64 antes de enviar al backend
        String base64Content = Base64PrintHelper.encode(content);
        ApiResponses.TestPrintRequest request = new ApiResponses.TestPrintRequest(deviceId, base64Content);

        // También guardar en BD local con el contenido original (texto plano)
        String userId = preferencesManager.getUserId();
        dbRepository.createPrintJob(userId, deviceId, content, localJobId -> {
            Log.d(TAG, "Test print guardado en SQLite con ID: " + localJobId);
        });

        RetrofitClient.getApiService().sendTestPrint(request, token)
                .enqueue(new Callback<ApiResponses.PrintResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponses.PrintResponse> call, Response<ApiResponses.PrintResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponses.PrintResponse printResponse = response.body();
                            // Only a server-confirmed success triggers the local print; a
                            // rejection, HTTP error or network failure prints nothing, which
                            // differs from sendPrintJob's network-failure path.
                            if (printResponse.success) {
                                Log.d(TAG, "Test print sent successfully (Base64)");
                                // Imprimir localmente el contenido original
                                printLocallyAfterSync(content, deviceId);
                                callback.onSuccess(printResponse.jobId, printResponse.status);
                            } else {
                                reportPrintError("sendTestPrint",
                                        printResponse.message != null ? printResponse.message : "Test print failed",
                                        "TEST_PRINT_FAILED", null);
                                callback.onError(printResponse.message != null ? printResponse.message : "Test print failed");
                            }
                        } else {
                            reportPrintError("sendTestPrint", "Server error: " + response.code(),
                                    "TEST_PRINT_SERVER_ERROR", null);
                            callback.onError("Server error: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponses.PrintResponse> call, Throwable t) {
                        Log.e(TAG, "Test print failed", t);
                        reportPrintError("sendTestPrint", t.getMessage(), "TEST_PRINT_NETWORK_FAILURE", t);
                        callback.onError(t.getMessage());
                    }
                });
    }

    /**
     * Only a network failure goes to reportPrintError here; an HTTP error or empty body just
     * returns a fixed message to the caller.
     */
    public void getPrintStatus(String jobId, StatusCallback callback) {
        String token = "Bearer " + preferencesManager.getUserToken();
        RetrofitClient.getApiService().getPrintStatus(jobId, token)
                .enqueue(new Callback<PrintJob>() {
                    @Override
                    public void onResponse(Call<PrintJob> call, Response<PrintJob> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            PrintJob printJob = response.body();
                            // Passes the body's status as it is, which can be null if the server
                            // omits it.
                            callback.onSuccess(printJob.getStatus());
                        } else {
                            callback.onError("Failed to get print status");
                        }
                    }
                    @Override
                    public void onFailure(Call<PrintJob> call, Throwable t) {
                        Log.e(TAG, "Get print status failed", t);
                        reportPrintError("getPrintStatus", t.getMessage(), "PRINT_STATUS_NETWORK_FAILURE", t);
                        callback.onError(t.getMessage());
                    }
                });
    }

    // ==========================================
    // SINCRONIZACIÓN OFFLINE ⇄ ONLINE
    // ==========================================

    /**
     * Consulta los trabajos de impresión no sincronizados guardados en SQLite
     * y registra en el log cada trabajo pendiente.
     */
    public void syncPendingJobs() {
        dbRepository.getUnsyncedPrintJobs(unsyncedJobs -> {
            // A null or empty result ends the callback without logging anything.
            if (unsyncedJobs == null || unsyncedJobs.isEmpty()) {
                return;
            }

            Log.i(TAG, "Sincronizando " + unsyncedJobs.size() + " trabajos pendientes al backend");
            String token = "Bearer " + preferencesManager.getUserToken();

            for (PrintJobEntity localJob : unsyncedJobs) {
                Log.d(TAG, "Syncing pending job ID: " + localJob.getId());
            }
        });
    }

    /**
     * Receives the plain-text content and runs the same prepareForPrint and formatForPaper steps
     * as printDirectly, using the current preferences. Its result never reaches the caller's
     * callback; success is only logged and failure is logged and reported.
     */
    private void printLocallyAfterSync(String content, String deviceId) {
        String printerSize = preferencesManager.getPrinterSize();
        int widthPercent = preferencesManager.getPrintWidthPercent();
        String decodedText = Base64PrintHelper.prepareForPrint(content);
        String formattedTicket = TicketFormatter.formatForPaper(decodedText, printerSize, widthPercent);
        printerManager.printFormattedTicket(formattedTicket, printerSize, new PrinterRepository.PrintCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Impresión local exitosa para device: " + deviceId);
            }
            @Override
            public void onError(String error) {
                Log.w(TAG, "Impresión local falló para device " + deviceId + ": " + error);
                reportPrintError("printLocallyAfterSync", error, "LOCAL_PRINT_FAIL", null);
            }
        });
    }

    /**
     * Turns a failure into an AndroidLogReporter call: the tag is built from source, e.g.
     * "sendTestPrint" becomes "PrintService:sendTestPrint", a null message is replaced with a
     * fixed default, and the metadata map always carries the service and source keys.
     */
    private void reportPrintError(String source, String message, String errorCode, Throwable throwable) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("service", "PrintService");
        metadata.put("source", source);
        AndroidLogReporter.reportPrintError(
                context,
                "PrintService:" + source,
                message != null ? message : "Error de impresión desconocido",
                throwable,
                errorCode,
                metadata
        );
    }
}
