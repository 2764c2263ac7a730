/*
 * Runs print jobs delivered by start intents whose action is AppConfig.ACTION_PRINT_TEXT, sending
 * either text or a Base64 image to the device printer through a chain of fallbacks. Text is
 * decoded, replaced by a default body when empty, width-formatted for text-like MIME types and
 * stored as a print job. It is then routed: models whose name contains K2 go straight to the Sunmi
 * SDK binding in printLocally, while other devices try SunmiPrinterManager, then the
 * extprinterservice kiosk binding, then printLocally. Images are trimmed and thresholded to a
 * 576-pixel-wide black-and-white bitmap and follow a similar route with no kiosk step. Every stage
 * reports its phase through AndroidLogReporter, and the paths end the job with stopSelf(startId),
 * often after a delay; the three instance fields hold the latest bindings so onDestroy can release
 * them.
 */
package com.sunmi.printer.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.printer.BuildConfig;
import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.utils.Base64PrintHelper;
import com.sunmi.printer.utils.EscPosCommandBuilder;
import com.sunmi.printer.utils.TicketFormatter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class IntentPrintService extends Service {
    private static final String TAG = "IntentPrintService";
    /**
     * Used in three places: printTitleHeader prints it as the large heading,
     * buildRawFallbackContent puts it in front of the raw ESC/POS text, and buildDefaultPrintBody
     * puts it in front of the placeholder body. Changing it changes all three outputs.
     */
    private static final String TITLE_MESSAGE = "LO LOGRAMOS";
    /**
     * Printer state that updatePrinterState may return. printLocally only reports it and keeps
     * printing. The K2 raw-fallback payload uses it to label its trigger, but it does not decide
     * whether the raw data is sent.
     */
    private static final int SUNMI_STATE_NO_PRINTER_DETECTED = 505;

    /**
     * Every prepared image is scaled to exactly this width in pixels, whether it is wider or
     * narrower. The height is scaled by the same factor so the aspect ratio is kept.
     */
    private static final int THERMAL_WIDTH_80MM = 576;
    /**
     * After the contrast step, a value below this becomes black and anything at or above it
     * becomes white. With the gain of 1.55 around 128, an input gray of 163 gives 182.25,
     * truncated to 182, which prints white; 162 gives 180.7, truncated to 180, which prints black.
     */
    private static final int THERMAL_BLACK_THRESHOLD = 182;
    /**
     * Stretches each gray value away from 128 before thresholding. For example, 100 becomes (100 -
     * 128) * 1.55 + 128 = 84.6, and 200 becomes 239.6. Results are clamped to 0..255.
     */
    private static final double THERMAL_CONTRAST_GAIN = 1.55d;
    /**
     * During trimming, a pixel counts as content when any of its red, green or blue channels is
     * below this value. Only pixels that are near-white in all three channels are trimmed away.
     */
    private static final int THERMAL_TRIM_WHITE_THRESHOLD = 245;
    /**
     * Extra columns kept on the left and right of the trimmed content box, clamped to the bitmap
     * edges. The top and bottom edges get no padding.
     */
    private static final int THERMAL_SIDE_PADDING_PX = 6;

    /**
     * Holds the SDK binding callback from the most recent printLocally or printImageLocally call.
     * Each call overwrites it, and onDestroy unbinds only the value stored at that time.
     */
    private InnerPrinterCallback printerCallback;
    /**
     * Set by printWithKioskChannel before binding. It is cleared when the watchdog fires or the
     * bind fails, so onDestroy does not unbind a connection that was already released.
     */
    private ServiceConnection kioskConnection;
    /**
     * The kiosk AIDL proxy, set in onServiceConnected and read by the print thread. It is nulled
     * on timeout, on disconnect and in onDestroy.
     */
    private IWoyouService kioskPrinterService;

    /**
     * Builds the text sent as raw ESC/POS data on K2. Null becomes an empty string, surrounding
     * whitespace is trimmed, and the title is added in front. For example, "  Total 5 \n" becomes
     * the title, a newline, then "Total 5".
     */
    private String buildRawFallbackContent(String content) {
        String safeContent = content == null ? "" : content.trim();
        return TITLE_MESSAGE + "\n" + safeContent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents with the print action start a job. A null intent or any other action stops
        // this startId straight away.
        if (intent != null && AppConfig.ACTION_PRINT_TEXT.equals(intent.getAction())) {
            handlePrint(intent, startId);
        } else {
            stopSelf(startId);
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it. A job cut short this way is not resumed here.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread for each accepted start. It reads the extras and the preferences,
     * splits image jobs from text jobs, prepares the text, stores it, and picks the first print
     * route. Later fallbacks are chained through callbacks and the legacy methods rather than by
     * returning here.
     */
    private void handlePrint(Intent intent, int startId) {
        String rawContent = intent.getStringExtra(AppConfig.EXTRA_PRINT_CONTENT);
        String mimeType = intent.getStringExtra(AppConfig.EXTRA_PRINT_MIME);
        String sourceUri = intent.getStringExtra(AppConfig.EXTRA_PRINT_SOURCE_URI);
        // Printer size, width percent, device id and user id are read once per job. A preference
        // change made while the job is running does not affect it.
        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        DatabaseRepository dbRepository = DatabaseRepository.getInstance(this);
        String printerSize = preferencesManager.getPrinterSize();
        int printWidthPercent = preferencesManager.getPrintWidthPercent();

        String deviceId = preferencesManager.getDeviceId();
        String userId = preferencesManager.getUserId();

        // The MIME check runs before any Base64 decoding, so image payloads go unmodified to
        // decodeBitmapFromPayload. The text-only steps (empty-body filling, width formatting and
        // storage) are skipped for images.
        if (isImageMime(mimeType)) {
            handleImagePrint(rawContent, mimeType, sourceUri, deviceId, startId);
            return;
        }

        // Decodificar Base64 del contenido antes de procesar
        String content = Base64PrintHelper.prepareForPrint(rawContent);

        // Log detallado para debugging
        Log.i(TAG, "=== Intent Print Job ===");
        // Null extras are logged as "N/A"; the values passed on keep their nulls.
        Log.i(TAG, "DeviceId: " + (deviceId != null ? deviceId : "N/A"));
        Log.i(TAG, "PrinterSize: " + printerSize);
        Log.i(TAG, "PrintWidthPercent: " + printWidthPercent);
        Log.i(TAG, "MimeType: " + (mimeType != null ? mimeType : "N/A"));
        Log.i(TAG, "SourceUri: " + (sourceUri != null ? sourceUri : "N/A"));
        Log.i(TAG, "Content (decoded):\n" + (content != null ? content : ""));

        // Whitespace-only content counts as empty. The job is not dropped: a placeholder body
        // replaces the content and the replacement is reported under SUNMI_EMPTY_BODY_AUTOFIX, so
        // a physical ticket still comes out.
        if (content == null || content.trim().isEmpty()) {
            content = buildDefaultPrintBody(sourceUri, mimeType);
            Map<String, Object> fallbackPayload = new HashMap<>();
            fallbackPayload.put("phase", "intent_print");
            fallbackPayload.put("reason", "empty_content_autofilled");
            fallbackPayload.put("source_uri", sourceUri != null ? sourceUri : "N/A");
            fallbackPayload.put("mime", mimeType != null ? mimeType : "N/A");
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Contenido vacío: se generó cuerpo por defecto para asegurar impresión física",
                    null,
                    "SUNMI_EMPTY_BODY_AUTOFIX",
                    fallbackPayload
            );
        }

        // Lower-casing with Locale.ROOT makes the check case-insensitive in any device locale. For
        // example, "Application/JSON" becomes "application/json", which contains "json".
        String normalizedMime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        // Manual width formatting applies when there is no MIME type or when it mentions text,
        // json or xml. For example, "text/plain" and "application/xml" are formatted, while
        // "application/pdf" is printed as given.
        boolean shouldApplyManualWidth =
                normalizedMime.isEmpty()
                        || normalizedMime.contains("text")
                        || normalizedMime.contains("json")
                        || normalizedMime.contains("xml");
        // From here on only contentToPrint is used, for storage and for every print route, so all
        // channels print the same formatted text.
        String contentToPrint = shouldApplyManualWidth
                ? TicketFormatter.formatForPaper(content, printerSize, printWidthPercent)
                : content;

        // Guardar PrintJob en SQLite
        dbRepository.createPrintJob(userId, deviceId, contentToPrint, localJobId -> {
            // This callback only logs the local id. None of the printing below is chained to it,
            // so a store that is slow or fails does not hold up the print.
            Log.i(TAG, "PrintJob guardado en SQLite con ID: " + localJobId + " (contenido Base64)");
        });

        // reportPrintError is also used for milestones that are not errors. This entry event
        // records the app version with the MIME type, so later events for the job can be matched
        // to a build.
        Map<String, Object> phasePayload = new HashMap<>();
        phasePayload.put("phase", "intent_service_entry");
        phasePayload.put("version_name", BuildConfig.VERSION_NAME);
        phasePayload.put("version_code", BuildConfig.VERSION_CODE);
        phasePayload.put("mime", mimeType);
        AndroidLogReporter.reportPrintError(
                this,
                TAG,
                "Ingreso a IntentPrintService",
                null,
                "SUNMI_INTENT_SERVICE_ENTRY",
                phasePayload
        );

        // K2 devices bypass PrinterManager.
        if (shouldForceLocalLegacyPath()) {
            // This route also skips the kiosk binding: printWithLegacyChannels checks the model
            // again and goes straight to printLocally.
            Map<String, Object> routePayload = new HashMap<>();
            routePayload.put("phase", "router");
            routePayload.put("device_id", deviceId);
            routePayload.put("reason", "k2_bypass_printer_manager");
            routePayload.put("model", android.os.Build.MODEL);
            routePayload.put("android_version", android.os.Build.VERSION.RELEASE);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "K2 detectado: se omite PrinterManager y se usa ruta local/raw",
                    null,
                    "SUNMI_K2_BYPASS_PM",
                    routePayload
            );
            printWithLegacyChannels(contentToPrint, deviceId, startId, preferencesManager);
            return;
        }

        // Usar SunmiPrinterManager para imprimir
        SunmiPrinterManager printerManager = SunmiPrinterManager.getInstance(this);
        // The channel name is used both as the route selector and as the value recorded in every
        // payload. The value "Ninguno" marks that no channel is available.
        String channel = printerManager.getActiveChannel();
        Log.i(TAG, "Canal activo SunmiPrinterManager: " + channel);

        if (!"Ninguno".equals(channel)) {
            Map<String, Object> channelPayload = new HashMap<>();
            channelPayload.put("phase", "printer_manager");
            channelPayload.put("device_id", deviceId);
            channelPayload.put("channel", channel);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Usando SunmiPrinterManager: " + channel,
                    null,
                    "SUNMI_PRINTER_MANAGER_ACTIVE",
                    channelPayload
            );
            // The manager gets the text that was already formatted plus printerSize. Its callback
            // alone decides between finishing and falling back, which is why the method returns
            // right after this call.
            printerManager.printFormattedTicket(contentToPrint, printerSize, new PrinterRepository.PrintCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Impresión exitosa via SunmiPrinterManager (" + channel + ")");
                    Map<String, Object> successPayload = new HashMap<>();
                    successPayload.put("phase", "printer_manager");
                    successPayload.put("device_id", deviceId);
                    successPayload.put("channel", channel);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Impresión exitosa via PrinterManager",
                            null,
                            "SUNMI_PM_PRINT_OK",
                            successPayload
                    );
                    // On success the service stops only after 1500 ms, through the main-looper
                    // handler, rather than at once.
                    scheduleStopSelf(startId, 1500L);
                }

                @Override
                public void onError(String error) {
                    // On error the job falls back to printWithLegacyChannels. The K2 check there
                    // fails again on this route, so the fallback goes to the kiosk channel and
                    // only then to local printing.
                    Log.w(TAG, "SunmiPrinterManager falló (" + error + "), intentando canales legacy");
                    Map<String, Object> errorPayload = new HashMap<>();
                    errorPayload.put("phase", "printer_manager");
                    errorPayload.put("device_id", deviceId);
                    errorPayload.put("error", error);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "PrinterManager falló, fallback a legacy",
                            null,
                            "SUNMI_PM_PRINT_FAIL",
                            errorPayload
                    );
                    // Fallback al sistema legacy si SunmiPrinterManager falla
                    printWithLegacyChannels(contentToPrint, deviceId, startId, preferencesManager);
                }
            });
            // Without this return, the legacy call below would also run and print the ticket a
            // second time while the manager is still working.
            return;
        }

        // Fallback al sistema legacy si no hay canal disponible
        printWithLegacyChannels(contentToPrint, deviceId, startId, preferencesManager);
    }

    /**
     * Sistema legacy de impresión (fallback cuando SunmiPrinterManager no tiene canal)
     */
    private void printWithLegacyChannels(String contentToPrint, String deviceId, int startId, PreferencesManager preferencesManager) {
        // The model check is repeated because this method is also called from the
        // SunmiPrinterManager onError callback. It keeps K2 models on the local SDK path whichever
        // way they arrive here.
        if (shouldForceLocalLegacyPath()) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "legacy_router");
            payload.put("device_id", deviceId);
            payload.put("reason", "k2_force_local_path");
            payload.put("model", android.os.Build.MODEL);
            payload.put("android_version", android.os.Build.VERSION.RELEASE);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "K2 detectado: se fuerza ruta local sin canal kiosko",
                    null,
                    "SUNMI_FORCE_LOCAL_K2",
                    payload
            );
            printLocally(contentToPrint, deviceId, startId);
            return;
        }

        printWithKioskChannel(contentToPrint, deviceId, startId, preferencesManager);
    }

    /**
     * This matches "K2" in any case and also any model whose upper-cased name contains K2, such as
     * "K2_MINI". printLocally later uses an exact match, so only a model named exactly K2 gets the
     * raw ESC/POS step.
     */
    private boolean shouldForceLocalLegacyPath() {
        return "K2".equalsIgnoreCase(android.os.Build.MODEL)
                || (android.os.Build.MODEL != null && android.os.Build.MODEL.toUpperCase().contains("K2"));
    }

    /**
     * The kiosk attempt can end in four ways: commit by the print thread, the watchdog timeout, a
     * service disconnect, or a failed bind. The finished flag makes sure only one of them moves
     * the job on, so a ticket is not sent to both the kiosk and the local SDK by these paths.
     */
    private void printWithKioskChannel(String content, String deviceId, int startId, PreferencesManager preferencesManager) {
        // False while the kiosk attempt is still open. The first path that wins
        // compareAndSet(false, true) owns the job; the others see true and stand down.
        AtomicBoolean finished = new AtomicBoolean(false);
        // Only the watchdog is posted on this handler. That is why
        // removeCallbacksAndMessages(null) on it cancels the watchdog and nothing else.
        Handler timeoutHandler = new Handler(Looper.getMainLooper());

        Map<String, Object> kioskPayload = new HashMap<>();
        kioskPayload.put("phase", "kiosk_bind");
        kioskPayload.put("device_id", deviceId);
        AndroidLogReporter.reportPrintError(
                this,
                TAG,
                "Intentando canal kiosko extprinterservice",
                null,
                "SUNMI_KIOSK_BIND_START",
                kioskPayload
        );

        // The connection is stored in the field before bindService runs, so the watchdog and
        // onDestroy can unbind it later.
        kioskConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // onServiceConnected runs on the main thread. The proxy is stored in the field
                // before the watchdog and the worker thread that read it are started.
                kioskPrinterService = IWoyouService.Stub.asInterface(service);
                // The 5 s watchdog is armed only after the bind succeeds. If the print thread has
                // not claimed the job (just before its commit) by then, the timeout wins the
                // compareAndSet and falls back to local printing. compareAndSet makes sure only one
                // path prints the job.
                timeoutHandler.postDelayed(() -> {
                    if (finished.compareAndSet(false, true)) {
                        Map<String, Object> timeoutPayload = new HashMap<>();
                        timeoutPayload.put("phase", "kiosk_bind");
                        timeoutPayload.put("device_id", deviceId);
                        timeoutPayload.put("reason", "no_progress_after_bind");
                        AndroidLogReporter.reportPrintError(
                                IntentPrintService.this,
                                TAG,
                                "Timeout canal kiosko, aplicando fallback",
                                null,
                                "SUNMI_KIOSK_TIMEOUT",
                                timeoutPayload
                        );
                        // Errors from unbinding are ignored. The fields are cleared so onDestroy
                        // does not unbind again, and printLocally then opens its own SDK binding
                        // for the same content.
                        try {
                            if (kioskConnection != null) {
                                unbindService(kioskConnection);
                            }
                        } catch (Exception ignored) {
                        }
                        kioskConnection = null;
                        kioskPrinterService = null;
                        printLocally(content, deviceId, startId);
                    }
                }, 5000L);
                // The connected event records the component name that answered the bind, or "N/A"
                // when the name is null.
                Map<String, Object> connectedPayload = new HashMap<>();
                connectedPayload.put("phase", "kiosk_bind");
                connectedPayload.put("device_id", deviceId);
                connectedPayload.put("component", name != null ? name.flattenToShortString() : "N/A");
                AndroidLogReporter.reportPrintError(
                        IntentPrintService.this,
                        TAG,
                        "Canal kiosko conectado",
                        null,
                        "SUNMI_KIOSK_BIND_OK",
                        connectedPayload
                );

                // The AIDL calls are blocking binder transactions, so they run on a named worker
                // thread. This keeps the main thread free for the watchdog and the service
                // callbacks.
                new Thread(() -> {
                    // This becomes true once this thread has won the finished flag just before
                    // committing. The catch blocks use it to tell an exception raised after the
                    // commit from one raised before it.
                    boolean claimed = false;
                    try {
                        kioskPrinterService.printerInit(null);
                        // The state read before printing is only reported; no value stops the
                        // kiosk print.
                        int stateBeforePrint = kioskPrinterService.updatePrinterState();
                        Map<String, Object> precheckPayload = new HashMap<>();
                        precheckPayload.put("phase", "kiosk_print_precheck");
                        precheckPayload.put("device_id", deviceId);
                        precheckPayload.put("printer_state", stateBeforePrint);
                        precheckPayload.put("printer_state_hex", "0x" + Integer.toHexString(stateBeforePrint));
                        AndroidLogReporter.reportPrintError(
                                IntentPrintService.this,
                                TAG,
                                "Precheck canal kiosko",
                                null,
                                "SUNMI_KIOSK_PRECHECK",
                                precheckPayload
                        );
                        // Everything up to exitPrinterBufferWithCallback is queued in the printer
                        // buffer. If the thread stops before the commit, none of the queued text
                        // is committed. Unlike printLocally, this path prints no title header.
                        kioskPrinterService.enterPrinterBuffer(true);
                        kioskPrinterService.printText(content + "\n\n", null);
                        // Together with the two newlines after the content and the final newline,
                        // these calls feed eight lines so the end of the text clears the printer
                        // before it stops.
                        kioskPrinterService.lineWrap(6, null);
                        kioskPrinterService.lineWrap(2, null);
                        kioskPrinterService.printText("\n", null);
                        // A job the watchdog already sent to the local fallback is not committed.
                        claimed = finished.compareAndSet(false, true);
                        if (!claimed) {
                            return;
                        }
                        // The callback only reports results. No outcome it delivers triggers a
                        // fallback or a stop; the stop is scheduled by this thread below.
                        kioskPrinterService.exitPrinterBufferWithCallback(true, new ICallback.Stub() {
                            @Override
                            public void onRunResult(boolean isSuccess) throws RemoteException {
                                Map<String, Object> callbackPayload = new HashMap<>();
                                callbackPayload.put("phase", "kiosk_transaction");
                                callbackPayload.put("device_id", deviceId);
                                callbackPayload.put("callback", "onRunResult");
                                callbackPayload.put("success", isSuccess);
                                AndroidLogReporter.reportPrintError(
                                        IntentPrintService.this,
                                        TAG,
                                        "Resultado transacción kiosko",
                                        null,
                                        isSuccess ? "SUNMI_KIOSK_TX_OK" : "SUNMI_KIOSK_TX_FAIL",
                                        callbackPayload
                                );
                            }

                            @Override
                            public void onReturnString(String result) throws RemoteException {
                                Map<String, Object> callbackPayload = new HashMap<>();
                                callbackPayload.put("phase", "kiosk_transaction");
                                callbackPayload.put("device_id", deviceId);
                                callbackPayload.put("callback", "onReturnString");
                                callbackPayload.put("result", result);
                                AndroidLogReporter.reportPrintError(
                                        IntentPrintService.this,
                                        TAG,
                                        "ReturnString transacción kiosko",
                                        null,
                                        "SUNMI_KIOSK_TX_RETURN",
                                        callbackPayload
                                );
                            }

                            @Override
                            public void onRaiseException(int code, String msg) throws RemoteException {
                                Map<String, Object> callbackPayload = new HashMap<>();
                                callbackPayload.put("phase", "kiosk_transaction");
                                callbackPayload.put("device_id", deviceId);
                                callbackPayload.put("callback", "onRaiseException");
                                callbackPayload.put("sunmi_code", code);
                                callbackPayload.put("sunmi_message", msg);
                                AndroidLogReporter.reportPrintError(
                                        IntentPrintService.this,
                                        TAG,
                                        "Excepción transacción kiosko",
                                        null,
                                        "SUNMI_KIOSK_TX_EXCEPTION_" + code,
                                        callbackPayload
                                );
                            }

                            @Override
                            public void onPrintResult(int code, String msg) throws RemoteException {
                                Map<String, Object> callbackPayload = new HashMap<>();
                                callbackPayload.put("phase", "kiosk_transaction");
                                callbackPayload.put("device_id", deviceId);
                                callbackPayload.put("callback", "onPrintResult");
                                callbackPayload.put("sunmi_code", code);
                                callbackPayload.put("sunmi_message", msg);
                                AndroidLogReporter.reportPrintError(
                                        IntentPrintService.this,
                                        TAG,
                                        "PrintResult transacción kiosko",
                                        null,
                                        "SUNMI_KIOSK_TX_PRINT_RESULT_" + code,
                                        callbackPayload
                                );
                            }
                        });
                        // The state read after the commit is only reported, like the precheck.
                        int stateAfterPrint = kioskPrinterService.updatePrinterState();
                        Map<String, Object> postcheckPayload = new HashMap<>();
                        postcheckPayload.put("phase", "kiosk_print_postcheck");
                        postcheckPayload.put("device_id", deviceId);
                        postcheckPayload.put("printer_state", stateAfterPrint);
                        postcheckPayload.put("printer_state_hex", "0x" + Integer.toHexString(stateAfterPrint));
                        AndroidLogReporter.reportPrintError(
                                IntentPrintService.this,
                                TAG,
                                "Postcheck canal kiosko",
                                null,
                                "SUNMI_KIOSK_POSTCHECK",
                                postcheckPayload
                        );
                        // The flag is already true from the claim above; setting it again leaves
                        // it true. The watchdog is cancelled, and the service stops 1500 ms later,
                        // as on the SunmiPrinterManager success path.
                        finished.set(true);
                        timeoutHandler.removeCallbacksAndMessages(null);
                        scheduleStopSelf(startId, 1500L);
                    } catch (RemoteException e) {
                        // Only the path that claimed the job falls back; the watchdog or a
                        // disconnect may already have done so.
                        if (!claimed && !finished.compareAndSet(false, true)) {
                            return;
                        }
                        // A thread that had already claimed the job skips the flag check, so an
                        // exception raised after the commit also leads here. The watchdog is
                        // cancelled, and printLocally is posted to the main looper so the SDK
                        // binding starts from the main thread rather than this worker.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        Map<String, Object> errorPayload = new HashMap<>();
                        errorPayload.put("phase", "kiosk_print");
                        errorPayload.put("device_id", deviceId);
                        errorPayload.put("reason", "remote_exception");
                        AndroidLogReporter.reportPrintError(
                                IntentPrintService.this,
                                TAG,
                                "Fallo canal kiosko, usando fallback local",
                                e,
                                "SUNMI_KIOSK_REMOTE_EXCEPTION",
                                errorPayload
                        );
                        new Handler(Looper.getMainLooper()).post(() -> printLocally(content, deviceId, startId));
                    } catch (Throwable t) {
                        // Any other Throwable is handled the same way as a RemoteException, for
                        // example a linkage error when the remote interface does not match the
                        // local stub. The payload records kiosk_channel_disabled as false.
                        if (!claimed && !finished.compareAndSet(false, true)) {
                            return;
                        }
                        timeoutHandler.removeCallbacksAndMessages(null);
                        Map<String, Object> errorPayload = new HashMap<>();
                        errorPayload.put("phase", "kiosk_print");
                        errorPayload.put("device_id", deviceId);
                        errorPayload.put("reason", "interface_mismatch_or_runtime");
                        errorPayload.put("kiosk_channel_disabled", false);
                        AndroidLogReporter.reportPrintError(
                                IntentPrintService.this,
                                TAG,
                                "Fallo de interfaz kiosko, usando fallback local",
                                t,
                                "SUNMI_KIOSK_INTERFACE_MISMATCH",
                                errorPayload
                        );
                        new Handler(Looper.getMainLooper()).post(() -> printLocally(content, deviceId, startId));
                    }
                }, "kiosk-print-thread").start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect also ends the kiosk attempt and cancels the watchdog before the
                // local fallback runs. A job already printed, claimed by the print thread or sent
                // to the fallback is not printed again.
                boolean fallBack = finished.compareAndSet(false, true);
                // The watchdog is cancelled whether or not this callback won the flag, and the
                // proxy is cleared so nothing reads a dead binder.
                timeoutHandler.removeCallbacksAndMessages(null);
                kioskPrinterService = null;
                Map<String, Object> disconnectedPayload = new HashMap<>();
                disconnectedPayload.put("phase", "kiosk_bind");
                disconnectedPayload.put("device_id", deviceId);
                disconnectedPayload.put("reason", "service_disconnected");
                AndroidLogReporter.reportPrintError(
                        IntentPrintService.this,
                        TAG,
                        "Canal kiosko desconectado, usando fallback local",
                        null,
                        "SUNMI_KIOSK_DISCONNECTED",
                        disconnectedPayload
                );
                // Only a disconnect that wins the flag starts a local print. The disconnect event
                // is reported either way.
                if (fallBack) {
                    printLocally(content, deviceId, startId);
                }
            }
        };

        // Setting the package makes the bind intent explicit, which Android requires for
        // bindService since API 21. The action names the printer service inside that package.
        Intent kioskIntent = new Intent();
        kioskIntent.setPackage("com.sunmi.extprinterservice");
        kioskIntent.setAction("com.sunmi.extprinterservice.PrinterService");
        // BIND_AUTO_CREATE starts the kiosk service if it is not running. The call returns false
        // when no matching service exists or the bind is refused.
        boolean bound = bindService(kioskIntent, kioskConnection, Context.BIND_AUTO_CREATE);

        // When the bind fails, onServiceConnected never runs, so no watchdog was armed. The flag
        // is set so the attempt counts as finished, the connection field is cleared, and the job
        // goes to local printing at once.
        if (!bound) {
            finished.set(true);
            timeoutHandler.removeCallbacksAndMessages(null);
            Map<String, Object> bindFailurePayload = new HashMap<>();
            bindFailurePayload.put("phase", "kiosk_bind");
            bindFailurePayload.put("device_id", deviceId);
            bindFailurePayload.put("reason", "bind_false");
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Canal kiosko no disponible, usando fallback local",
                    null,
                    "SUNMI_KIOSK_BIND_FAILED",
                    bindFailurePayload
            );
            kioskConnection = null;
            printLocally(content, deviceId, startId);
        }
    }

    /**
     * Prints the text through the Sunmi SDK binding. Everything happens in onConnected: init,
     * state checks, a buffered transaction with a title, a line feed and cut, and on a model named
     * exactly K2 a raw ESC/POS copy. The service stops 1500 ms later, or 4500 ms later when raw
     * data was sent.
     */
    private void printLocally(String content, String deviceId, int startId) {
        // The raw text is built once, before binding, and captured by the callback for the K2
        // step.
        final String rawFallbackContent = buildRawFallbackContent(content);
        // This replaces any earlier callback in the field. onDestroy releases only the last
        // binding assigned here.
        printerCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                try {
                    service.printerInit(null);

                    int stateBeforePrint = service.updatePrinterState();
                    // The "no printer detected" state does not stop the job. It is reported under
                    // a code ending in CONTINUE and the print goes ahead.
                    if (isNoPrinterDetectedState(stateBeforePrint)) {
                        Map<String, Object> nativeStatePayload = new HashMap<>();
                        nativeStatePayload.put("phase", "intent_native_precheck");
                        nativeStatePayload.put("device_id", deviceId);
                        nativeStatePayload.put("printer_state", stateBeforePrint);
                        nativeStatePayload.put("printer_state_hex", "0x" + Integer.toHexString(stateBeforePrint));
                        nativeStatePayload.put("reason", "no_printer_detected");
                        AndroidLogReporter.reportPrintError(
                                IntentPrintService.this,
                                TAG,
                                "Impresora en state 505, se continúa con envío forzado",
                                null,
                                "SUNMI_NO_PRINTER_DETECTED_505_CONTINUE",
                                nativeStatePayload
                        );
                    }

                    // The snapshot swallows its own exceptions, so a failed state read here never
                    // aborts the print.
                    reportStateSnapshot("intent_native_before_print", service, deviceId);

                    Map<String, Object> nativeTxStartPayload = new HashMap<>();
                    nativeTxStartPayload.put("phase", "intent_native_transaction");
                    nativeTxStartPayload.put("device_id", deviceId);
                    nativeTxStartPayload.put("step", "before_enter_buffer");
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Inicio modo transaccional de impresión",
                            null,
                            "SUNMI_TX_MODE_START",
                            nativeTxStartPayload
                    );

                    // Modo impresión + commit explícito con buffer interno.
                    service.enterPrinterBuffer(true);

                    // The title is queued inside the buffer before the body. It prints centred and
                    // large, and the body then uses the font size and alignment restored by
                    // printTitleHeader.
                    printTitleHeader(service);
                    service.printText(content + "\n\n", null);
                    service.lineWrap(6, null);
                    service.lineWrap(2, null);
                    service.printText("\n", null);
                    // The true argument commits the buffered commands. The result callbacks only
                    // report outcomes and do not change the flow.
                    service.exitPrinterBufferWithCallback(true, new InnerResultCallback() {
                        @Override
                        public void onRunResult(boolean isSuccess) throws RemoteException {
                            Map<String, Object> callbackPayload = new HashMap<>();
                            callbackPayload.put("phase", "intent_native_transaction");
                            callbackPayload.put("device_id", deviceId);
                            callbackPayload.put("callback", "exitPrinterBufferWithCallback.onRunResult");
                            callbackPayload.put("success", isSuccess);
                            AndroidLogReporter.reportPrintError(
                                    IntentPrintService.this,
                                    TAG,
                                    "Resultado transacción impresión (buffer)",
                                    null,
                                    isSuccess ? "SUNMI_TX_OK" : "SUNMI_TX_FAIL",
                                    callbackPayload
                            );
                        }

                        @Override
                        public void onReturnString(String result) throws RemoteException {
                        }

                        @Override
                        public void onRaiseException(int code, String msg) throws RemoteException {
                            Map<String, Object> callbackPayload = new HashMap<>();
                            callbackPayload.put("phase", "intent_native_transaction");
                            callbackPayload.put("device_id", deviceId);
                            callbackPayload.put("callback", "exitPrinterBufferWithCallback.onRaiseException");
                            callbackPayload.put("sunmi_code", code);
                            callbackPayload.put("sunmi_message", msg);
                            AndroidLogReporter.reportPrintError(
                                    IntentPrintService.this,
                                    TAG,
                                    "Excepción en transacción impresión (buffer)",
                                    null,
                                    "SUNMI_TX_EXCEPTION_" + code,
                                    callbackPayload
                            );
                        }

                        @Override
                        public void onPrintResult(int code, String msg) throws RemoteException {
                            Map<String, Object> callbackPayload = new HashMap<>();
                            callbackPayload.put("phase", "intent_native_transaction");
                            callbackPayload.put("device_id", deviceId);
                            callbackPayload.put("callback", "exitPrinterBufferWithCallback.onPrintResult");
                            callbackPayload.put("sunmi_code", code);
                            callbackPayload.put("sunmi_message", msg);
                            AndroidLogReporter.reportPrintError(
                                    IntentPrintService.this,
                                    TAG,
                                    "PrintResult transacción impresión (buffer)",
                                    null,
                                    "SUNMI_TX_PRINT_RESULT_" + code,
                                    callbackPayload
                            );
                        }
                    });

                    // The one-line feed and the cut are sent after the buffer is exited, so they
                    // run as direct commands outside the transaction just committed.
                    service.lineWrap(1, null);
                    service.cutPaper(null);
                    Map<String, Object> commitPayload = new HashMap<>();
                    commitPayload.put("phase", "intent_native_commit");
                    commitPayload.put("device_id", deviceId);
                    commitPayload.put("method", "lineWrap+cutPaper");
                    commitPayload.put("wrap_lines", 1);
                    commitPayload.put("cut_enabled", true);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Commit físico con lineWrap+cutPaper",
                            null,
                            "SUNMI_COMMIT_LINEWRAP_CUT",
                            commitPayload
                    );

                    reportStateSnapshot("intent_native_after_print", service, deviceId);

                    // This is the default delay before stopSelf. It is raised when raw data is
                    // sent, because the raw result callbacks go on to send the GBK data and the
                    // final cut.
                    long shutdownDelayMs = 1500L;
                    // En K2 se envía además el ticket como ESC/POS RAW
                    try {
                        // The state read here only labels the trigger in the payload. The raw step
                        // runs for the exact K2 model whatever the state is, for example
                        // "k2_force_raw_after_commit" when the state is not the "no printer
                        // detected" value.
                        int stateAfterTransaction = service.updatePrinterState();
                        if ("K2".equalsIgnoreCase(android.os.Build.MODEL)) {
                            Map<String, Object> rawEngagePayload = new HashMap<>();
                            rawEngagePayload.put("phase", "intent_native_raw_fallback");
                            rawEngagePayload.put("device_id", deviceId);
                            rawEngagePayload.put("trigger", stateAfterTransaction == SUNMI_STATE_NO_PRINTER_DETECTED ? "state_505_after_transaction" : "k2_force_raw_after_commit");
                            rawEngagePayload.put("state_after_transaction", stateAfterTransaction);
                            AndroidLogReporter.reportPrintError(
                                    IntentPrintService.this,
                                    TAG,
                                    "Activando RAW fallback ESC/POS forzado para K2",
                                    null,
                                    "SUNMI_RAW_FALLBACK_TRIGGERED",
                                    rawEngagePayload
                            );
                            // The raw copy is sent after the SDK transaction, so on K2 the ticket
                            // may come out by both routes.
                            sendRawEscPosFallback(service, rawFallbackContent, deviceId);
                            shutdownDelayMs = 4500L;
                        }
                    } catch (Exception inspectException) {
                        Map<String, Object> inspectErrorPayload = new HashMap<>();
                        inspectErrorPayload.put("phase", "intent_native_raw_fallback");
                        inspectErrorPayload.put("device_id", deviceId);
                        inspectErrorPayload.put("reason", "state_check_exception");
                        AndroidLogReporter.reportPrintError(
                                IntentPrintService.this,
                                TAG,
                                "No se pudo validar estado para RAW fallback",
                                inspectException,
                                "SUNMI_RAW_FALLBACK_STATE_CHECK_EXCEPTION",
                                inspectErrorPayload
                        );
                    }
                    Log.i(TAG, "Local Sunmi print success");
                    scheduleStopSelf(startId, shutdownDelayMs);
                } catch (RemoteException e) {
                    // A RemoteException anywhere in the main sequence stops this startId at once,
                    // with no retry and no other channel.
                    Log.e(TAG, "Local Sunmi print failed", e);
                    Map<String, Object> errorPayload = new HashMap<>();
                    errorPayload.put("phase", "local_sdk_print");
                    errorPayload.put("reason", "remote_exception");
                    errorPayload.put("device_id", deviceId);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Error local Sunmi SDK",
                            e,
                            "SUNMI_LOCAL_REMOTE_EXCEPTION",
                            errorPayload
                    );
                    stopSelf(startId);
                }
            }

            @Override
            protected void onDisconnected() {
                // If the SDK connection drops, this startId is stopped. Any part of the job not
                // yet sent is abandoned.
                Log.w(TAG, "Sunmi printer disconnected");
                Map<String, Object> disconnectedPayload = new HashMap<>();
                disconnectedPayload.put("phase", "local_sdk_bind");
                disconnectedPayload.put("reason", "service_disconnected");
                disconnectedPayload.put("device_id", deviceId);
                AndroidLogReporter.reportPrintError(
                        IntentPrintService.this,
                        TAG,
                        "Servicio Sunmi desconectado",
                        null,
                        "SUNMI_SERVICE_DISCONNECTED",
                        disconnectedPayload
                );
                stopSelf(startId);
            }
        };

        try {
            // bindService returns false, or throws InnerPrinterException; either way the job ends
            // at once with stopSelf.
            boolean ok = InnerPrinterManager.getInstance().bindService(this, printerCallback);
            if (!ok) {
                Log.w(TAG, "Could not bind Sunmi printer service");
                Map<String, Object> bindFailurePayload = new HashMap<>();
                bindFailurePayload.put("phase", "local_sdk_bind");
                bindFailurePayload.put("reason", "bind_false");
                bindFailurePayload.put("device_id", deviceId);
                AndroidLogReporter.reportPrintError(
                        this,
                        TAG,
                        "No se pudo vincular servicio Sunmi",
                        null,
                        "SUNMI_BIND_FAILED",
                        bindFailurePayload
                );
                stopSelf(startId);
            }
        } catch (InnerPrinterException e) {
            Log.e(TAG, "Sunmi SDK error", e);
            Map<String, Object> bindExceptionPayload = new HashMap<>();
            bindExceptionPayload.put("phase", "local_sdk_bind");
            bindExceptionPayload.put("reason", "bind_exception");
            bindExceptionPayload.put("device_id", deviceId);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Error SDK Sunmi al vincular",
                    e,
                    "SUNMI_BIND_EXCEPTION",
                    bindExceptionPayload
            );
            stopSelf(startId);
        }
    }

    /**
     * Builds the placeholder ticket for empty content, with nulls shown as "N/A". The "Fecha"
     * value is System.currentTimeMillis() printed as a plain integer, not a formatted date. An
     * example body is the title, a blank line, "COMPROBANTE DE PRUEBA", then the Origen, Mime and
     * Fecha lines.
     */
    private String buildDefaultPrintBody(String sourceUri, String mimeType) {
        String safeSource = sourceUri != null ? sourceUri : "N/A";
        String safeMime = mimeType != null ? mimeType : "N/A";
        return String.format(
                Locale.getDefault(),
                "%s\n\nCOMPROBANTE DE PRUEBA\nOrigen: %s\nMime: %s\nFecha: %d\n",
                TITLE_MESSAGE,
                safeSource,
                safeMime,
                System.currentTimeMillis()
        );
    }

    /**
     * In the Sunmi SDK, alignment 1 is centre and 0 is left. This sets centre and 48-point text
     * for the title, then restores 24 points and left alignment, so anything printed afterwards
     * uses those values.
     */
    private void printTitleHeader(SunmiPrinterService service) throws RemoteException {
        service.setAlignment(1, null);
        service.setFontSize(48f, null);
        service.printText(TITLE_MESSAGE + "\n", null);
        service.setFontSize(24f, null);
        service.setAlignment(0, null);
    }

    /**
     * Each call posts a delayed stopSelf(startId) on a new main-looper handler. Nothing cancels
     * it, so it runs even if the service already stopped for another reason. stopSelf(startId)
     * stops the service only when startId is the most recent start, so a newer job keeps it alive.
     */
    private void scheduleStopSelf(int startId, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> stopSelf(startId), delayMs);
    }

    /**
     * Sends the K2 raw ticket encoded as ASCII. A failed run result or a raised exception goes on
     * to the GBK encoding; a successful run result ends with performFinalCut. onPrintResult only
     * reports. Exceptions thrown while building or sending are caught and reported, so they never
     * reach printLocally.
     */
    private void sendRawEscPosFallback(SunmiPrinterService service, String content, String deviceId) {
        try {
            byte[] ticket = EscPosCommandBuilder.buildK2AsciiTicket(content);
            service.sendRAWData(ticket, new InnerResultCallback() {
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_native_raw_fallback");
                    payload.put("device_id", deviceId);
                    payload.put("callback", "sendRAWDataAscii.onRunResult");
                    payload.put("success", isSuccess);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Resultado RAW fallback ASCII",
                            null,
                            isSuccess ? "SUNMI_RAW_ASCII_OK" : "SUNMI_RAW_ASCII_FAIL",
                            payload
                    );
                    // Success and failure both lead to one more step: a second encoding attempt
                    // when it failed, or the final cut when it succeeded.
                    if (!isSuccess) {
                        sendRawEscPosGbkFallback(service, content, deviceId);
                    } else {
                        Map<String, Object> finalCutPayload = new HashMap<>();
                        finalCutPayload.put("phase", "intent_native_raw_fallback");
                        finalCutPayload.put("device_id", deviceId);
                        finalCutPayload.put("reason", "ascii_success_final_cut");
                        performFinalCut(service, deviceId, "SUNMI_FINAL_CUT_OK", finalCutPayload);
                    }
                }

                @Override
                public void onReturnString(String result) throws RemoteException {
                }

                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_native_raw_fallback");
                    payload.put("device_id", deviceId);
                    payload.put("callback", "sendRAWDataAscii.onRaiseException");
                    payload.put("sunmi_code", code);
                    payload.put("sunmi_message", msg);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Excepción RAW fallback ASCII",
                            null,
                            "SUNMI_RAW_ASCII_EXCEPTION_" + code,
                            payload
                    );
                    // An exception raised by the printer also leads to the GBK retry, the same way
                    // a failed run result does.
                    sendRawEscPosGbkFallback(service, content, deviceId);
                }

                @Override
                public void onPrintResult(int code, String msg) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_native_raw_fallback");
                    payload.put("device_id", deviceId);
                    payload.put("callback", "sendRAWDataAscii.onPrintResult");
                    payload.put("sunmi_code", code);
                    payload.put("sunmi_message", msg);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "PrintResult RAW fallback ASCII",
                            null,
                            "SUNMI_RAW_ASCII_PRINT_RESULT_" + code,
                            payload
                    );
                }
            });
        } catch (Throwable throwable) {
            // This catches anything thrown by EscPosCommandBuilder or sendRAWData. The job keeps
            // going without the raw copy.
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "intent_native_raw_fallback");
            payload.put("device_id", deviceId);
            payload.put("reason", "raw_fallback_runtime_exception");
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Error en RAW fallback ESC/POS",
                    throwable,
                    "SUNMI_RAW_FALLBACK_RUNTIME_EXCEPTION",
                    payload
            );
        }
    }

    /**
     * The second raw attempt, using GBK-encoded bytes. It runs only from the ASCII callbacks, and
     * no further encoding is tried after it.
     */
    private void sendRawEscPosGbkFallback(SunmiPrinterService service, String content, String deviceId) {
        try {
            byte[] gbkTicket = EscPosCommandBuilder.buildK2GbkTicket(content);
            service.sendRAWData(gbkTicket, new InnerResultCallback() {
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_native_raw_fallback");
                    payload.put("device_id", deviceId);
                    payload.put("callback", "sendRAWDataGbk.onRunResult");
                    payload.put("success", isSuccess);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Resultado RAW fallback GBK",
                            null,
                            isSuccess ? "SUNMI_RAW_FALLBACK_OK" : "SUNMI_RAW_FALLBACK_FAIL",
                            payload
                    );
                    // The final cut is sent whether or not the GBK data succeeded. The payload
                    // reason records which case happened.
                    Map<String, Object> finalCutPayload = new HashMap<>();
                    finalCutPayload.put("phase", "intent_native_raw_fallback");
                    finalCutPayload.put("device_id", deviceId);
                    finalCutPayload.put("reason", isSuccess ? "gbk_success_final_cut" : "gbk_fail_final_cut");
                    performFinalCut(service, deviceId, "SUNMI_FINAL_CUT_OK", finalCutPayload);
                }

                @Override
                public void onReturnString(String result) throws RemoteException {
                }

                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    // Unlike a failed run result, an exception raised during the GBK send is only
                    // reported and is not followed by a final cut.
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_native_raw_fallback");
                    payload.put("device_id", deviceId);
                    payload.put("callback", "sendRAWDataGbk.onRaiseException");
                    payload.put("sunmi_code", code);
                    payload.put("sunmi_message", msg);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Excepción RAW fallback GBK",
                            null,
                            "SUNMI_RAW_GBK_EXCEPTION_" + code,
                            payload
                    );
                }

                @Override
                public void onPrintResult(int code, String msg) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_native_raw_fallback");
                    payload.put("device_id", deviceId);
                    payload.put("callback", "sendRAWDataGbk.onPrintResult");
                    payload.put("sunmi_code", code);
                    payload.put("sunmi_message", msg);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "PrintResult RAW fallback GBK",
                            null,
                            "SUNMI_RAW_GBK_PRINT_RESULT_" + code,
                            payload
                    );
                }
            });
        } catch (Throwable throwable) {
            // Build or send failures for GBK are reported and then dropped; nothing runs after
            // them.
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "intent_native_raw_fallback");
            payload.put("device_id", deviceId);
            payload.put("reason", "gbk_fallback_runtime_exception");
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Error en fallback GBK",
                    throwable,
                    "SUNMI_RAW_GBK_RUNTIME_EXCEPTION",
                    payload
            );
        }
    }

    /**
     * Sends a zero-line wrap and a cut, then reports the caller's event code with the caller's
     * payload. Both callers pass SUNMI_FINAL_CUT_OK.
     */
    private void performFinalCut(SunmiPrinterService service, String deviceId, String eventCode, Map<String, Object> payload) {
        try {
            service.lineWrap(0, null);
            service.cutPaper(null);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Corte final aplicado",
                    null,
                    eventCode,
                    payload
            );
        } catch (Exception cutException) {
            // The payload is copied before the failure reason is added, so the caller's map is
            // left unchanged.
            Map<String, Object> cutPayload = new HashMap<>(payload);
            cutPayload.put("reason", "final_cut_exception");
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "No se pudo aplicar corte final",
                    cutException,
                    "SUNMI_FINAL_CUT_FAIL",
                    cutPayload
            );
        }
    }

    /**
     * Reads the printer state and the paper state and reports them under the given phase. Any
     * exception is swallowed, so the snapshot can never break the print sequence that calls it.
     */
    private void reportStateSnapshot(String phase, SunmiPrinterService service, String deviceId) {
        try {
            int state = service.updatePrinterState();
            int paperState = service.getPrinterPaper();
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", phase);
            payload.put("device_id", deviceId);
            payload.put("printer_state", state);
            payload.put("printer_state_hex", "0x" + Integer.toHexString(state));
            payload.put("printer_paper", paperState);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Snapshot estado impresora Sunmi",
                    null,
                    "SUNMI_STATE_SNAPSHOT",
                    payload
            );
        } catch (Exception ignored) {
        }
    }

    private boolean isNoPrinterDetectedState(int state) {
        return state == SUNMI_STATE_NO_PRINTER_DETECTED;
    }

    /**
     * This matches any MIME type starting with "image/", in any case; for example, "IMAGE/PNG"
     * matches and "application/octet-stream" does not. A null MIME type counts as text.
     */
    private boolean isImageMime(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("image/");
    }

    /**
     * Returns null for an empty payload, for invalid Base64 (the IllegalArgumentException from
     * Base64.decode is caught) and for bytes BitmapFactory cannot decode. The caller treats all
     * three cases as a decode failure.
     */
    private android.graphics.Bitmap decodeBitmapFromPayload(String rawPayload) {
        if (TextUtils.isEmpty(rawPayload)) {
            return null;
        }
        try {
            String payload = rawPayload.trim();
            // A data URI such as "data:image/png;base64,iVBOR..." is cut down to the part after
            // "base64,", which is 7 characters long. Without that marker the whole string is
            // decoded.
            if (payload.startsWith("data:image")) {
                int base64Index = payload.indexOf("base64,");
                if (base64Index >= 0) {
                    payload = payload.substring(base64Index + 7);
                }
            }
            // Line breaks are removed before decoding so Base64 that arrives wrapped over several
            // lines decodes as a single block.
            payload = payload.replace("\n", "").replace("\r", "").trim();

            byte[] imageBytes = Base64.decode(payload, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims white margins, scales to THERMAL_WIDTH_80MM, converts to gray, raises the contrast and
     * thresholds each pixel to pure black or white. The result is always a new ARGB_8888 bitmap.
     * The input is left for the caller to recycle, and the intermediate bitmaps are recycled here.
     */
    private android.graphics.Bitmap prepareBitmapForThermalPrint(android.graphics.Bitmap input) {
        if (input == null) {
            return null;
        }

        android.graphics.Bitmap trimmed = trimWhiteMargins(input);
        // trimWhiteMargins never returns null for a non-null input, so base is normally the
        // trimmed bitmap or the input itself.
        android.graphics.Bitmap base = trimmed != null ? trimmed : input;

        // The Math.max guards keep the scale division from dividing by zero.
        int originalWidth = Math.max(1, base.getWidth());
        int originalHeight = Math.max(1, base.getHeight());
        int targetWidth = THERMAL_WIDTH_80MM;
        // The height keeps the aspect ratio. For example, a 1000 x 500 image gives round(500 * 576
        // / 1000) = 288, and a 288 x 100 image gives 200.
        int targetHeight = Math.max(1, Math.round((originalHeight * targetWidth) / (float) originalWidth));

        // Filtering is turned on so the resize is smoothed before thresholding. If base already
        // has the target size, Android can return base itself, which the recycle checks below
        // allow for.
        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(base, targetWidth, targetHeight, true);
        int[] pixels = new int[targetWidth * targetHeight];
        scaled.getPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);

        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            // The integer weights 38, 75 and 15 add up to 128, so the shift by 7 divides by 128
            // and white stays 255. Pure red gives 9690 >> 7 = 75, which the contrast step turns
            // into 45.85 and the threshold into black. Alpha is ignored, so a fully transparent
            // pixel reads as 0 and prints black.
            int gray = ((r * 38) + (g * 75) + (b * 15)) >> 7;

            double contrasted = ((gray - 128d) * THERMAL_CONTRAST_GAIN) + 128d;
            int adjusted = (int) Math.max(0d, Math.min(255d, contrasted));
            int bw = adjusted < THERMAL_BLACK_THRESHOLD ? 0 : 255;
            // The alpha is forced opaque and all three channels get the same value, so each output
            // pixel is either opaque black or opaque white.
            pixels[i] = 0xFF000000 | (bw << 16) | (bw << 8) | bw;
        }

        android.graphics.Bitmap output = android.graphics.Bitmap.createBitmap(targetWidth, targetHeight, android.graphics.Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);

        // Recycle only bitmaps made inside this method. The identity checks stop the method
        // recycling a bitmap that is still in use, or the caller's input.
        if (scaled != base) {
            scaled.recycle();
        }
        if (trimmed != null && trimmed != input && trimmed != scaled) {
            trimmed.recycle();
        }
        return output;
    }

    /**
     * Crops the bitmap to the smallest box holding every content pixel, padded sideways by
     * THERMAL_SIDE_PADDING_PX. The source itself is returned when there is nothing to trim or the
     * crop fails.
     */
    private android.graphics.Bitmap trimWhiteMargins(android.graphics.Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Bitmaps two pixels or fewer in either dimension are returned untouched.
        if (width <= 2 || height <= 2) {
            return source;
        }

        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // The box starts inverted (left = width, right = -1) so the first content pixel sets all
        // four edges. If no pixel is content, the box stays inverted.
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;

        for (int y = 0; y < height; y++) {
            int rowOffset = y * width;
            for (int x = 0; x < width; x++) {
                int color = pixels[rowOffset + x];
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                boolean isContent = r < THERMAL_TRIM_WHITE_THRESHOLD
                        || g < THERMAL_TRIM_WHITE_THRESHOLD
                        || b < THERMAL_TRIM_WHITE_THRESHOLD;
                if (isContent) {
                    if (x < left) left = x;
                    if (y < top) top = y;
                    if (x > right) right = x;
                    if (y > bottom) bottom = y;
                }
            }
        }

        // An inverted box means no pixel was below the threshold, that is, the image is entirely
        // near-white. It is kept unchanged rather than cropped to nothing.
        if (right < left || bottom < top) {
            return source;
        }

        // Rect right and bottom are exclusive, hence the + 1. For example, content in columns
        // 100..399 of a 500-wide image gives left 94 and right 406, a width of 312 after padding.
        Rect crop = new Rect(left, top, right + 1, bottom + 1);
        crop.left = Math.max(0, crop.left - THERMAL_SIDE_PADDING_PX);
        crop.right = Math.min(width, crop.right + THERMAL_SIDE_PADDING_PX);

        int cropWidth = Math.max(1, crop.width());
        int cropHeight = Math.max(1, crop.height());
        // Creating the cropped bitmap can throw for an out-of-range box; the uncropped source is
        // used then.
        try {
            return android.graphics.Bitmap.createBitmap(source, crop.left, crop.top, cropWidth, cropHeight);
        } catch (IllegalArgumentException ignored) {
            return source;
        }
    }

    /**
     * Binds the Sunmi SDK and prints the bitmap directly, with no buffered transaction, then feeds
     * one line, cuts and stops 1500 ms later. Any failure to bind, a RemoteException or a
     * disconnect stops the startId at once. The bitmap is not recycled here.
     */
    private void printImageLocally(android.graphics.Bitmap bitmap, String deviceId, int startId) {
        printerCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                try {
                    // Alignment 0 is set before and after the bitmap so it prints left-aligned and
                    // the next job starts from left alignment.
                    service.printerInit(null);
                    service.setAlignment(0, null);
                    service.printBitmap(bitmap, null);
                    service.setAlignment(0, null);
                    service.lineWrap(1, null);
                    service.cutPaper(null);

                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_image_local");
                    payload.put("device_id", deviceId);
                    payload.put("method", "printBitmap");
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Impresión de imagen local exitosa",
                            null,
                            "SUNMI_IMAGE_LOCAL_OK",
                            payload
                    );
                    scheduleStopSelf(startId, 1500L);
                } catch (RemoteException e) {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "intent_image_local");
                    payload.put("device_id", deviceId);
                    payload.put("reason", "remote_exception");
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Error imprimiendo imagen por canal local",
                            e,
                            "SUNMI_IMAGE_LOCAL_FAIL",
                            payload
                    );
                    stopSelf(startId);
                }
            }

            @Override
            protected void onDisconnected() {
                Map<String, Object> payload = new HashMap<>();
                payload.put("phase", "intent_image_local");
                payload.put("device_id", deviceId);
                payload.put("reason", "service_disconnected");
                AndroidLogReporter.reportPrintError(
                        IntentPrintService.this,
                        TAG,
                        "Servicio Sunmi desconectado durante impresión de imagen",
                        null,
                        "SUNMI_IMAGE_LOCAL_DISCONNECTED",
                        payload
                );
                stopSelf(startId);
            }
        };

        try {
            // The same bind outcome handling as printLocally: false or InnerPrinterException ends
            // the job with stopSelf.
            boolean ok = InnerPrinterManager.getInstance().bindService(this, printerCallback);
            if (!ok) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("phase", "intent_image_local");
                payload.put("device_id", deviceId);
                payload.put("reason", "bind_false");
                AndroidLogReporter.reportPrintError(
                        this,
                        TAG,
                        "No se pudo vincular servicio Sunmi para imagen",
                        null,
                        "SUNMI_IMAGE_LOCAL_BIND_FAIL",
                        payload
                );
                stopSelf(startId);
            }
        } catch (InnerPrinterException e) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "intent_image_local");
            payload.put("device_id", deviceId);
            payload.put("reason", "bind_exception");
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "Error SDK Sunmi al vincular para imagen",
                    e,
                    "SUNMI_IMAGE_LOCAL_BIND_EXCEPTION",
                    payload
            );
            stopSelf(startId);
        }
    }

    /**
     * Decodes and prepares the image, then routes it: K2 models go to local printing, other
     * devices try SunmiPrinterManager and fall back to local printing on an error or when there is
     * no channel. The kiosk binding is never tried for images. A failed decode or preparation ends
     * the job with no print.
     */
    private void handleImagePrint(String rawContent, String mimeType, String sourceUri, String deviceId, int startId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("phase", "intent_image_entry");
        payload.put("mime", mimeType);
        payload.put("source_uri", sourceUri);
        payload.put("version_name", BuildConfig.VERSION_NAME);
        payload.put("version_code", BuildConfig.VERSION_CODE);
        AndroidLogReporter.reportPrintError(
                this,
                TAG,
                "Ingreso a impresión de imagen",
                null,
                "SUNMI_IMAGE_INTENT_ENTRY",
                payload
        );

        // rawContent is the extra as received; it did not go through Base64PrintHelper, so only
        // this decoder interprets it.
        android.graphics.Bitmap bitmap = decodeBitmapFromPayload(rawContent);
        if (bitmap == null) {
            Map<String, Object> decodeFailurePayload = new HashMap<>();
            decodeFailurePayload.put("phase", "intent_image_entry");
            decodeFailurePayload.put("reason", "decode_bitmap_failed");
            decodeFailurePayload.put("source_uri", sourceUri);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "No se pudo decodificar imagen para impresión",
                    null,
                    "SUNMI_IMAGE_DECODE_FAIL",
                    decodeFailurePayload
            );
            stopSelf(startId);
            return;
        }

        // prepareBitmapForThermalPrint returns null only for a null input, which the check above
        // already rules out. The guard keeps the flow defined if that ever changes.
        android.graphics.Bitmap thermalBitmap = prepareBitmapForThermalPrint(bitmap);
        if (thermalBitmap == null) {
            Map<String, Object> thermalFailurePayload = new HashMap<>();
            thermalFailurePayload.put("phase", "intent_image_entry");
            thermalFailurePayload.put("reason", "thermal_preprocess_failed");
            thermalFailurePayload.put("source_uri", sourceUri);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "No se pudo preparar imagen para impresora térmica",
                    null,
                    "SUNMI_IMAGE_THERMAL_PREPROCESS_FAIL",
                    thermalFailurePayload
            );
            stopSelf(startId);
            return;
        }
        // The prepared bitmap is always a new object, so the decoded original is released here
        // once the thermal copy exists.
        if (thermalBitmap != bitmap) {
            bitmap.recycle();
        }

        // The same K2 model test as for text. Here it leads straight to printImageLocally.
        if (shouldForceLocalLegacyPath()) {
            Map<String, Object> routePayload = new HashMap<>();
            routePayload.put("phase", "intent_image_router");
            routePayload.put("reason", "k2_force_local_image");
            routePayload.put("model", android.os.Build.MODEL);
            AndroidLogReporter.reportPrintError(
                    this,
                    TAG,
                    "K2 detectado: imagen por canal local",
                    null,
                    "SUNMI_IMAGE_FORCE_LOCAL_K2",
                    routePayload
            );
            printImageLocally(thermalBitmap, deviceId, startId);
            return;
        }

        SunmiPrinterManager printerManager = SunmiPrinterManager.getInstance(this);
        String channel = printerManager.getActiveChannel();
        if (!"Ninguno".equals(channel)) {
            // The manager and, on error, printImageLocally both receive the same prepared bitmap.
            // The bitmap must not be recycled before this callback has run.
            printerManager.printBitmap(thermalBitmap, new PrinterRepository.PrintCallback() {
                @Override
                public void onSuccess() {
                    Map<String, Object> okPayload = new HashMap<>();
                    okPayload.put("phase", "intent_image_pm");
                    okPayload.put("channel", channel);
                    okPayload.put("device_id", deviceId);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "Impresión de imagen exitosa via PrinterManager",
                            null,
                            "SUNMI_IMAGE_PM_OK",
                            okPayload
                    );
                    scheduleStopSelf(startId, 1500L);
                }

                @Override
                public void onError(String error) {
                    Map<String, Object> errPayload = new HashMap<>();
                    errPayload.put("phase", "intent_image_pm");
                    errPayload.put("channel", channel);
                    errPayload.put("device_id", deviceId);
                    errPayload.put("error", error);
                    AndroidLogReporter.reportPrintError(
                            IntentPrintService.this,
                            TAG,
                            "PrinterManager falló al imprimir imagen, fallback local",
                            null,
                            "SUNMI_IMAGE_PM_FAIL",
                            errPayload
                    );
                    printImageLocally(thermalBitmap, deviceId, startId);
                }
            });
            return;
        }

        // The manager reported "Ninguno", meaning no channel, so the image goes straight to the
        // local SDK.
        printImageLocally(thermalBitmap, deviceId, startId);
    }

    /**
     * Returning null means clients cannot bind to this service; jobs arrive only through
     * startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A kiosk connection is still held only when none of the watchdog, the bind-failure branch
        // or an earlier onDestroy cleared it. unbindService throws when the connection is no
        // longer bound, so errors are ignored.
        if (kioskConnection != null) {
            try {
                unbindService(kioskConnection);
            } catch (Exception ignored) {
            }
            kioskConnection = null;
            kioskPrinterService = null;
        }
        // Only the last SDK callback stored in printerCallback is unbound. Exceptions from the SDK
        // are ignored so the teardown can finish.
        if (printerCallback != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(this, printerCallback);
            } catch (InnerPrinterException ignored) {
            }
        }
    }
}
