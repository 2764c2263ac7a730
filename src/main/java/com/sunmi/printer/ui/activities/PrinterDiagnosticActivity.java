/*
 * Provides a screen for checking the built-in Sunmi printer. It binds to the printer service
 * through InnerPrinterManager, reads the printer's state, paper width, model, version and serial,
 * and can start the printer's self-check. The connection callback stores the service in
 * printerService and clears it on disconnect, and refreshStatus and runSelfCheck both stop early
 * while it is null. Every connection event, reading, self-check step and failure is sent to
 * AndroidLogReporter.reportPrintError with an event code and a payload whose "phase" names the
 * operation. Service callbacks reach the views through runOnUiThread, and onDestroy unbinds the
 * callback created in onCreate.
 */
package com.sunmi.printer.ui.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.printer.R;
import com.sunmi.printer.services.AndroidLogReporter;
import com.sunmi.printer.services.SunmiPrinterManager;

import java.util.HashMap;
import java.util.Map;

public class PrinterDiagnosticActivity extends AppCompatActivity {

    /**
     * The instance is kept so onDestroy can pass the same callback to unBindService that was given
     * to bindService.
     */
    private InnerPrinterCallback printerCallback;
    /**
     * Null until onConnected runs, and null again after onDisconnected. Both action methods treat
     * null as "not connected".
     */
    private SunmiPrinterService printerService;

    private TextView tvConnection;
    private TextView tvState;
    private TextView tvPaper;
    private TextView tvModel;
    private TextView tvVersion;
    private TextView tvSerial;
    private TextView tvLastResult;

    private Button btnRefresh;
    private Button btnSelfCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_diagnostic);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Diagnóstico Impresora");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        tvConnection = findViewById(R.id.tv_connection);
        tvState = findViewById(R.id.tv_state);
        tvPaper = findViewById(R.id.tv_paper);
        tvModel = findViewById(R.id.tv_model);
        tvVersion = findViewById(R.id.tv_version);
        tvSerial = findViewById(R.id.tv_serial);
        tvLastResult = findViewById(R.id.tv_last_result);
        btnRefresh = findViewById(R.id.btn_refresh_status);
        btnSelfCheck = findViewById(R.id.btn_self_check);

        // Both buttons can be pressed before the service connects; until then they only report
        // that it is not connected.
        btnRefresh.setOnClickListener(v -> refreshStatus());
        btnSelfCheck.setOnClickListener(v -> runSelfCheck());

        bindPrinterService();
    }

    private void bindPrinterService() {
        tvConnection.setText("Conectando servicio Sunmi...");

        // The callback is assigned before bindService is tried, so onDestroy attempts to unbind
        // even when binding returned false or threw.
        printerCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                // The service is stored before the UI update is posted, so the refreshStatus call
                // inside that runnable finds it set.
                printerService = service;

                Map<String, Object> payload = new HashMap<>();
                payload.put("phase", "diagnostic_bind");
                // Success events also go through reportPrintError. Here null is passed in the slot
                // where the catch blocks pass the caught exception.
                AndroidLogReporter.reportPrintError(
                        PrinterDiagnosticActivity.this,
                        "PrinterDiagnosticActivity",
                        "Servicio Sunmi conectado en diagnóstico",
                        null,
                        "SUNMI_DIAG_CONNECTED",
                        payload
                );

                // The status fields fill in as soon as the service connects, without a button
                // press.
                runOnUiThread(() -> {
                    tvConnection.setText("Conectado ✅");
                    refreshStatus();
                });
            }

            @Override
            protected void onDisconnected() {
                // Clearing the field makes later refresh or self-check presses report "not
                // connected" instead of calling the old service.
                printerService = null;

                Map<String, Object> payload = new HashMap<>();
                payload.put("phase", "diagnostic_bind");
                AndroidLogReporter.reportPrintError(
                        PrinterDiagnosticActivity.this,
                        "PrinterDiagnosticActivity",
                        "Servicio Sunmi desconectado en diagnóstico",
                        null,
                        "SUNMI_DIAG_DISCONNECTED",
                        payload
                );

                runOnUiThread(() -> tvConnection.setText("Desconectado ❌"));
            }
        };

        try {
            boolean bound = InnerPrinterManager.getInstance().bindService(this, printerCallback);
            // A false return and a thrown InnerPrinterException are shown as separate messages in
            // tvConnection. In both cases printerService stays null.
            if (!bound) {
                tvConnection.setText("No se pudo vincular al servicio Sunmi ❌");
            }
        } catch (InnerPrinterException e) {
            tvConnection.setText("SDK Sunmi no disponible: " + e.getMessage());
        }
    }

    private void refreshStatus() {
        if (printerService == null) {
            tvLastResult.setText("Servicio no conectado");
            return;
        }

        // All five reads finish before anything is reported or shown. A RemoteException from any
        // of them therefore skips the status report and leaves every status field with its
        // previous text; only tvLastResult changes.
        try {
            // updatePrinterState returns a code mapped by describeState. getPrinterPaper returns
            // the paper width code (1 is 58 mm, 2 is 80 mm), mapped by describePaper.
            int state = printerService.updatePrinterState();
            int paper = printerService.getPrinterPaper();
            String model = printerService.getPrinterModal();
            String version = printerService.getPrinterVersion();
            String serial = printerService.getPrinterSerialNo();

            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "diagnostic_refresh");
            payload.put("printer_state", state);
            // The hex form is added alongside the decimal value. For example, state 4 gives "0x4",
            // and a negative state prints as eight hex digits, so -1 gives "0xffffffff".
            payload.put("printer_state_hex", "0x" + Integer.toHexString(state));
            payload.put("printer_paper", paper);
            payload.put("printer_model", model);
            payload.put("printer_version", version);
            payload.put("printer_serial", serial);

            AndroidLogReporter.reportPrintError(
                    this,
                    "PrinterDiagnosticActivity",
                    "Lectura de diagnóstico de impresora",
                    null,
                    "SUNMI_DIAG_STATUS",
                    payload
            );

            // Each field shows the raw code followed by its text. For example, paper code 2 shows
            // "Papel: 2 (80mm)" and code 3 shows "Papel: 3 (Desconocido)".
            tvState.setText("Estado: " + state + " (" + describeState(state) + ")");
            tvPaper.setText("Papel: " + paper + " (" + describePaper(paper) + ")");
            tvModel.setText("Modelo: " + safe(model));
            tvVersion.setText("Versión: " + safe(version));
            tvSerial.setText("Serial impresora: " + safe(serial));
            // tvLastResult is shared by both actions, so this overwrites any earlier self-check
            // message.
            tvLastResult.setText("Última lectura: OK");
        } catch (RemoteException e) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "diagnostic_refresh");
            AndroidLogReporter.reportPrintError(
                    this,
                    "PrinterDiagnosticActivity",
                    "Error al leer diagnóstico de impresora",
                    e,
                    "SUNMI_DIAG_STATUS_EXCEPTION",
                    payload
            );
            tvLastResult.setText("Error al leer estado: " + e.getMessage());
        }
    }

    private void runSelfCheck() {
        if (printerService == null) {
            Toast.makeText(this, "Servicio Sunmi no conectado", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The start event is reported before printerSelfChecking is called. A RemoteException
            // from that call therefore produces both a start event and a remote-exception event.
            Map<String, Object> startPayload = new HashMap<>();
            startPayload.put("phase", "diagnostic_self_check");
            AndroidLogReporter.reportPrintError(
                    this,
                    "PrinterDiagnosticActivity",
                    "Inicio de self-check de impresora",
                    null,
                    "SUNMI_DIAG_SELF_CHECK_START",
                    startPayload
            );

            // Each callback below logs its own event and then overwrites tvLastResult, so
            // whichever callback arrives last decides the text left on screen.
            printerService.printerSelfChecking(new InnerResultCallback() {
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "diagnostic_self_check");
                    payload.put("callback", "onRunResult");
                    payload.put("success", isSuccess);
                    // The event code records the outcome; for example, false is reported as
                    // "SUNMI_DIAG_SELF_CHECK_RUN_FAIL".
                    AndroidLogReporter.reportPrintError(
                            PrinterDiagnosticActivity.this,
                            "PrinterDiagnosticActivity",
                            "Self-check callback onRunResult",
                            null,
                            isSuccess ? "SUNMI_DIAG_SELF_CHECK_RUN_OK" : "SUNMI_DIAG_SELF_CHECK_RUN_FAIL",
                            payload
                    );
                    // runOnUiThread runs the update immediately when already on the main thread
                    // and otherwise posts it there, so the TextView is only touched on the main
                    // thread.
                    runOnUiThread(() -> tvLastResult.setText("Self-check run: " + (isSuccess ? "OK" : "FAIL")));
                }

                @Override
                public void onReturnString(String result) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "diagnostic_self_check");
                    payload.put("callback", "onReturnString");
                    payload.put("result", result);
                    AndroidLogReporter.reportPrintError(
                            PrinterDiagnosticActivity.this,
                            "PrinterDiagnosticActivity",
                            "Self-check callback onReturnString",
                            null,
                            "SUNMI_DIAG_SELF_CHECK_RETURN",
                            payload
                    );
                    runOnUiThread(() -> tvLastResult.setText("Self-check: " + safe(result)));
                }

                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "diagnostic_self_check");
                    payload.put("callback", "onRaiseException");
                    payload.put("sunmi_code", code);
                    payload.put("sunmi_message", msg);
                    // The service's code is appended to the event code, so code 3 is reported as
                    // "SUNMI_DIAG_SELF_CHECK_EXCEPTION_3", with the message kept in the payload.
                    AndroidLogReporter.reportPrintError(
                            PrinterDiagnosticActivity.this,
                            "PrinterDiagnosticActivity",
                            "Self-check callback onRaiseException",
                            null,
                            "SUNMI_DIAG_SELF_CHECK_EXCEPTION_" + code,
                            payload
                    );
                    runOnUiThread(() -> tvLastResult.setText("Self-check exception " + code + ": " + safe(msg)));
                }

                @Override
                public void onPrintResult(int code, String msg) throws RemoteException {
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "diagnostic_self_check");
                    payload.put("callback", "onPrintResult");
                    payload.put("sunmi_code", code);
                    payload.put("sunmi_message", msg);
                    // This uses the same suffix scheme as onRaiseException, with PRINT_RESULT in
                    // the prefix.
                    AndroidLogReporter.reportPrintError(
                            PrinterDiagnosticActivity.this,
                            "PrinterDiagnosticActivity",
                            "Self-check callback onPrintResult",
                            null,
                            "SUNMI_DIAG_SELF_CHECK_PRINT_RESULT_" + code,
                            payload
                    );
                    runOnUiThread(() -> tvLastResult.setText("Self-check print result " + code + ": " + safe(msg)));
                }
            });
        } catch (RemoteException e) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "diagnostic_self_check");
            AndroidLogReporter.reportPrintError(
                    this,
                    "PrinterDiagnosticActivity",
                    "Error al ejecutar self-check",
                    e,
                    "SUNMI_DIAG_SELF_CHECK_REMOTE_EXCEPTION",
                    payload
            );
            // This catch runs on the thread that called runSelfCheck, the button's click handler,
            // so the view is set directly without runOnUiThread.
            tvLastResult.setText("Error al ejecutar self-check: " + e.getMessage());
        }
    }

    private String safe(String value) {
        // Null, empty or whitespace-only values become "N/A". Anything else is returned untrimmed,
        // so " X " stays " X ".
        return value == null || value.trim().isEmpty() ? "N/A" : value;
    }

    /**
     * Codes other than 1 and 2 show as "Desconocido".
     */
    private String describePaper(int code) {
        switch (code) {
            case 1: return "58mm";
            case 2: return "80mm";
            default: return "Desconocido";
        }
    }

    /**
     * The state is compared against SunmiPrinterManager's status constants, and any state other
     * than these six shows as "Desconocido".
     */
    private String describeState(int state) {
        switch (state) {
            case SunmiPrinterManager.STATUS_NORMAL: return "Normal";
            case SunmiPrinterManager.STATUS_UPDATING: return "Preparando";
            case SunmiPrinterManager.STATUS_ERROR: return "Error/No listo";
            case SunmiPrinterManager.STATUS_NO_PAPER: return "Sin papel";
            case SunmiPrinterManager.STATUS_OVERHEAT: return "Sobrecalentado";
            case SunmiPrinterManager.STATUS_COVER_OPEN: return "Tapa abierta";
            default: return "Desconocido";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding runs after super.onDestroy and only when bindPrinterService created the
        // callback. An InnerPrinterException from unBindService is discarded so teardown still
        // completes.
        if (printerCallback != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(this, printerCallback);
            } catch (InnerPrinterException ignored) {
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // This only finishes the activity, returning to whatever screen is beneath it, unlike
        // MainActivity's up action, which starts BrowserActivity.
        finish();
        return true;
    }
}
