/*
 * Runs a test print on the built-in Sunmi printer and reports its steps through
 * AndroidLogReporter. A button press calls sendTestPrint, which locks the button, builds a framed
 * text ticket and passes it to printLocalWithSunmiSdk. That method drops any earlier service
 * binding and binds again with a new InnerPrinterCallback. Once connected, the callback
 * initialises the printer, queues the text and paper feed inside a buffered transaction, commits
 * it, and takes state snapshots before and after. Bind failure, remote errors and disconnection
 * each report a coded event and restore the button, progress bar and status text, and onDestroy
 * releases the last binding.
 */
package com.sunmi.printer.ui.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.printer.R;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.services.AndroidLogReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * TestPrintActivity
 * Pantalla para generar una impresión de prueba en la impresora Sunmi integrada.
 *
 * @description
 * 1. Botón para imprimir una prueba en la impresora térmica
 * 2. Muestra un indicador de estado (imprimiendo... / éxito / error)
 * 3. Usa el SDK nativo de Sunmi (InnerPrinterManager) para imprimir
 * 4. Al presionar "atrás" cierra la actividad
 * 5. Usa AndroidLogReporter para reportar errores y estados
 */
public class TestPrintActivity extends AppCompatActivity {
    /**
     * Status line that tracks the progress of a test: connecting, printing, done or an error
     * message.
     */
    private TextView printStatusTextView;
    /**
     * Disabled while a test is running and enabled again by the success, error and disconnect
     * branches, so a second press cannot start an overlapping bind.
     */
    private Button printButton;
    /**
     * Shown by sendTestPrint and hidden again on the same branches that re-enable the button.
     */
    private ProgressBar progressBar;
    private PreferencesManager preferencesManager;
    /**
     * Set when the service connects and cleared on disconnect; it is only read inside onConnected,
     * right after being assigned there.
     */
    private SunmiPrinterService sunmiPrinterService;
    /**
     * Only the latest callback is kept, because unBindService needs the same instance that was
     * bound; both printLocalWithSunmiSdk and onDestroy unbind through this field.
     */
    private InnerPrinterCallback printerCallback;

    /**
     * Captura un snapshot de estado nativo Sunmi y lo reporta para auditoría.
     */
    private void reportStateSnapshot(String phase, SunmiPrinterService service) {
        // Both printer queries and the report sit in one try, so a remote failure or reporting
        // failure is swallowed and never reaches the caller's RemoteException handler.
        try {
            int state = service.updatePrinterState();
            int paper = service.getPrinterPaper();

            // Each snapshot carries the phase label, which tells the before-print snapshot from
            // the after-print one, plus the raw state and paper values.
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", phase);
            payload.put("printer_state", state);
            // Integer.toHexString gives unsigned hex with no padding, so state 5 becomes "0x5",
            // 255 becomes "0xff" and -1 becomes "0xffffffff".
            payload.put("printer_state_hex", "0x" + Integer.toHexString(state));
            payload.put("printer_paper", paper);

            // The throwable is null because a snapshot is a status record, not a failure; the
            // fixed SUNMI_STATE_SNAPSHOT code lets these entries be filtered apart from real
            // errors.
            AndroidLogReporter.reportPrintError(
                    this,
                    "TestPrintActivity",
                    "Snapshot estado impresora Sunmi",
                    null,
                    "SUNMI_STATE_SNAPSHOT",
                    payload
            );
        } catch (Exception ignored) {
            // Un fallo del snapshot no interrumpe el flujo de prueba.
        }
    }

    /**
     * Método de ciclo de vida: onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they would return null
        // and the click listener setup would throw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_print);

        // Configurar ActionBar
        if (getSupportActionBar() != null) {
            // Enables the up arrow, whose press is handled by onSupportNavigateUp to close the
            // screen; the null check covers themes that have no action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("Impresión de prueba");
        }

        // Inicializar componentes
        printStatusTextView = findViewById(R.id.print_status);
        // The three view ids must exist in activity_test_print, since the fields are used without
        // null checks.
        printButton = findViewById(R.id.print_button);
        progressBar = findViewById(R.id.progress_bar);

        preferencesManager = PreferencesManager.getInstance(this);

        // Configurar listeners
        printButton.setOnClickListener(v -> sendTestPrint());
    }

    /**
     * Enviar una impresión de prueba
     */
    private void sendTestPrint() {
        // Actualizar UI
        printButton.setEnabled(false);
        // The button stays disabled and the spinner visible until some callback or bind branch in
        // printLocalWithSunmiSdk resets them.
        progressBar.setVisibility(View.VISIBLE);

        // Generar contenido de prueba
        String testContent =
                "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n" +
                "\u2551   IMPRESORA SUNMI - PRUEBA     \u2551\n" +
                "\u2551   Test Print - Fecha: " + System.currentTimeMillis() + "   \u2551\n" +
                "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n" +
                "\n" +
                "Esta es una impresi\u00f3n de prueba\n" +
                "del plugin de Sunmi";

        // This text stays up until onConnected or a failure branch replaces it, since binding
        // completes asynchronously.
        printStatusTextView.setText("Conectando impresora...");

        // Imprimir localmente usando el SDK nativo de Sunmi
        printLocalWithSunmiSdk(testContent);
    }

    /**
     * Imprime localmente usando el SDK nativo de Sunmi;
     * la vinculación al servicio es asíncrona y no bloquea el UI Thread.
     *
     * @param testContent El contenido a imprimir.
     */
    private void printLocalWithSunmiSdk(String testContent) {
        // Each press builds a new callback and binds again. The previous test's binding is
        // released first, so onDestroy only has the latest one to unbind.
        if (printerCallback != null) {
            // A failed unbind is ignored so that a stale binding cannot block the new attempt.
            try {
                InnerPrinterManager.getInstance().unBindService(this, printerCallback);
            } catch (InnerPrinterException ignored) {
            }
        }
        // The anonymous callback captures testContent, so each press prints the ticket built for
        // that press even if the service connects later.
        printerCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                // The service handed in is stored in the field and then used for every call below.
                sunmiPrinterService = service;
                // runOnUiThread posts the view update to the main thread, so it is valid whichever
                // thread delivers onConnected.
                runOnUiThread(() -> printStatusTextView.setText("Imprimiendo localmente..."));

                try {
                    // Initialises the printer without a result callback before the first snapshot,
                    // so the before snapshot reflects the state after init.
                    sunmiPrinterService.printerInit(null);
                    reportStateSnapshot("test_native_before_print", sunmiPrinterService);

                    // Logs the moment just before entering buffer mode, so the transaction's later
                    // callbacks can be lined up against a starting event.
                    Map<String, Object> txStartPayload = new HashMap<>();
                    txStartPayload.put("phase", "test_native_transaction");
                    txStartPayload.put("step", "before_enter_buffer");
                    AndroidLogReporter.reportPrintError(
                            TestPrintActivity.this,
                            "TestPrintActivity",
                            "Inicio modo transaccional de impresión",
                            null,
                            "SUNMI_TX_MODE_START",
                            txStartPayload
                    );

                    // Modo transaccional: los comandos se acumulan en el buffer hasta exitPrinterBuffer.
                    sunmiPrinterService.enterPrinterBuffer(true);
                    // Two blank lines are added after the ticket text; the result callback only
                    // reports and does not touch the UI.
                    sunmiPrinterService.printText(testContent + "\n\n", new InnerResultCallback() {
                        @Override
                        public void onRunResult(boolean isSuccess) throws RemoteException {
                            // The event code embeds the success flag: true gives SUNMI_RUN_OK,
                            // false gives SUNMI_RUN_FAIL.
                            Map<String, Object> payload = new HashMap<>();
                            payload.put("phase", "test_native_callback");
                            payload.put("callback", "onRunResult");
                            payload.put("success", isSuccess);
                            AndroidLogReporter.reportPrintError(
                                    TestPrintActivity.this,
                                    "TestPrintActivity",
                                    "Callback onRunResult impresión nativa",
                                    null,
                                    isSuccess ? "SUNMI_RUN_OK" : "SUNMI_RUN_FAIL",
                                    payload
                            );
                        }

                        // No string result is used for a text print, so this callback does
                        // nothing.
                        @Override
                        public void onReturnString(String result) throws RemoteException {
                        }

                        @Override
                        public void onRaiseException(int code, String msg) throws RemoteException {
                            Map<String, Object> payload = new HashMap<>();
                            payload.put("phase", "test_native_callback");
                            payload.put("callback", "onRaiseException");
                            payload.put("sunmi_code", code);
                            payload.put("sunmi_message", msg);
                            // The SDK's numeric code is appended to the event code, so code 3
                            // yields SUNMI_RAISE_EXCEPTION_3 and -1 yields
                            // SUNMI_RAISE_EXCEPTION_-1.
                            AndroidLogReporter.reportPrintError(
                                    TestPrintActivity.this,
                                    "TestPrintActivity",
                                    "Callback onRaiseException impresión nativa",
                                    null,
                                    "SUNMI_RAISE_EXCEPTION_" + code,
                                    payload
                            );
                        }

                        @Override
                        public void onPrintResult(int code, String msg) throws RemoteException {
                            Map<String, Object> payload = new HashMap<>();
                            payload.put("phase", "test_native_callback");
                            payload.put("callback", "onPrintResult");
                            payload.put("sunmi_code", code);
                            payload.put("sunmi_message", msg);
                            // Same scheme as above, giving codes such as SUNMI_PRINT_RESULT_0 for
                            // a code of 0.
                            AndroidLogReporter.reportPrintError(
                                    TestPrintActivity.this,
                                    "TestPrintActivity",
                                    "Callback onPrintResult impresión nativa",
                                    null,
                                    "SUNMI_PRINT_RESULT_" + code,
                                    payload
                            );
                        }
                    });
                    // Avance de papel al final del ticket.
                    sunmiPrinterService.lineWrap(6, null);

                    // A second feed of 2 lines and a single newline are queued after the 6-line
                    // feed, all inside the same buffer before it is closed.
                    sunmiPrinterService.lineWrap(2, null);
                    sunmiPrinterService.printText("\n", null);

                    // Closes the transaction and sends the buffered commands; its callbacks use
                    // SUNMI_TX_ codes and callback names prefixed with
                    // exitPrinterBufferWithCallback, so they are not mixed up with the printText
                    // callback.
                    sunmiPrinterService.exitPrinterBufferWithCallback(true, new InnerResultCallback() {
                        @Override
                        public void onRunResult(boolean isSuccess) throws RemoteException {
                            // Success maps to SUNMI_TX_OK and failure to SUNMI_TX_FAIL.
                            Map<String, Object> payload = new HashMap<>();
                            payload.put("phase", "test_native_transaction");
                            payload.put("callback", "exitPrinterBufferWithCallback.onRunResult");
                            payload.put("success", isSuccess);
                            AndroidLogReporter.reportPrintError(
                                    TestPrintActivity.this,
                                    "TestPrintActivity",
                                    "Resultado transacción impresión (buffer)",
                                    null,
                                    isSuccess ? "SUNMI_TX_OK" : "SUNMI_TX_FAIL",
                                    payload
                            );
                        }

                        @Override
                        public void onReturnString(String result) throws RemoteException {
                        }

                        @Override
                        public void onRaiseException(int code, String msg) throws RemoteException {
                            Map<String, Object> payload = new HashMap<>();
                            payload.put("phase", "test_native_transaction");
                            payload.put("callback", "exitPrinterBufferWithCallback.onRaiseException");
                            payload.put("sunmi_code", code);
                            payload.put("sunmi_message", msg);
                            // The code is appended as before, for example 2 gives
                            // SUNMI_TX_EXCEPTION_2.
                            AndroidLogReporter.reportPrintError(
                                    TestPrintActivity.this,
                                    "TestPrintActivity",
                                    "Excepción en transacción impresión (buffer)",
                                    null,
                                    "SUNMI_TX_EXCEPTION_" + code,
                                    payload
                            );
                        }

                        @Override
                        public void onPrintResult(int code, String msg) throws RemoteException {
                            Map<String, Object> payload = new HashMap<>();
                            payload.put("phase", "test_native_transaction");
                            payload.put("callback", "exitPrinterBufferWithCallback.onPrintResult");
                            payload.put("sunmi_code", code);
                            payload.put("sunmi_message", msg);
                            // Code 0 here gives SUNMI_TX_PRINT_RESULT_0.
                            AndroidLogReporter.reportPrintError(
                                    TestPrintActivity.this,
                                    "TestPrintActivity",
                                    "PrintResult transacción impresión (buffer)",
                                    null,
                                    "SUNMI_TX_PRINT_RESULT_" + code,
                                    payload
                            );
                        }
                    });
                    // Taken as soon as the commit call returns; the commit's own callbacks are
                    // delivered separately and need not come before this snapshot.
                    reportStateSnapshot("test_native_after_print", sunmiPrinterService);

                    // The success UI is shown once all commands have been issued without a
                    // RemoteException; it does not wait for the transaction callbacks, which only
                    // log.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        printButton.setEnabled(true);
                        printStatusTextView.setText("Impresión local completada");
                        Toast.makeText(TestPrintActivity.this, "Prueba impresa en Sunmi", Toast.LENGTH_SHORT).show();
                    });
                } catch (RemoteException e) {
                    // Catches remote failures from any service call above, from init through
                    // commit; e is passed to the reporter and read again in the UI lambda.
                    Map<String, Object> payload = new HashMap<>();
                    payload.put("phase", "local_sdk_print");
                    payload.put("reason", "remote_exception");
                    AndroidLogReporter.reportPrintError(
                            TestPrintActivity.this,
                            "TestPrintActivity",
                            "Error al imprimir localmente con SDK Sunmi",
                            e,
                            "SUNMI_LOCAL_REMOTE_EXCEPTION",
                            payload
                    );

                    // Restores the controls and shows the exception message both in the status
                    // line and in a long toast.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        printButton.setEnabled(true);
                        printStatusTextView.setText("Error nativo Sunmi: " + e.getMessage());
                        Toast.makeText(TestPrintActivity.this, "Error nativo Sunmi: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            }

            @Override
            protected void onDisconnected() {
                // Clears the reference so that no later code treats a dead binding as usable.
                sunmiPrinterService = null;

                Map<String, Object> payload = new HashMap<>();
                payload.put("phase", "local_sdk_bind");
                payload.put("reason", "service_disconnected");
                AndroidLogReporter.reportPrintError(
                        TestPrintActivity.this,
                        "TestPrintActivity",
                        "Servicio de impresión Sunmi desconectado",
                        null,
                        "SUNMI_SERVICE_DISCONNECTED",
                        payload
                );

                // Resets the controls even if a print had already finished, because the status
                // must not keep claiming the printer is in use.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    printButton.setEnabled(true);
                    printStatusTextView.setText("Impresora Sunmi no disponible");
                    Toast.makeText(TestPrintActivity.this, "Impresora Sunmi no disponible", Toast.LENGTH_LONG).show();
                });
            }
        };

        try {
            // A true result only means the bind request was accepted; the service arrives later
            // through onConnected or onDisconnected.
            boolean bindResult = InnerPrinterManager.getInstance().bindService(this, printerCallback);
            if (!bindResult) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("phase", "local_sdk_bind");
                payload.put("reason", "bind_false");
                AndroidLogReporter.reportPrintError(
                        this,
                        "TestPrintActivity",
                        "No se pudo vincular al servicio Sunmi",
                        null,
                        "SUNMI_BIND_FAILED",
                        payload
                );

                // No callback follows a refused bind, so the controls are restored here or they
                // would stay locked.
                progressBar.setVisibility(View.GONE);
                printButton.setEnabled(true);
                printStatusTextView.setText("No se pudo vincular al servicio Sunmi");
                Toast.makeText(this, "No se pudo vincular al servicio Sunmi", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception from getInstance or bindService ends up here, including SDK
            // exceptions, and the UI is reset the same way as for a refused bind.
            Map<String, Object> payload = new HashMap<>();
            payload.put("phase", "local_sdk_bind");
            payload.put("reason", "exception");
            AndroidLogReporter.reportPrintError(
                    this,
                    "TestPrintActivity",
                    "SDK Sunmi no disponible al vincular servicio",
                    e,
                    "SUNMI_BIND_EXCEPTION",
                    payload
            );

            progressBar.setVisibility(View.GONE);
            printButton.setEnabled(true);
            printStatusTextView.setText("SDK Sunmi no disponible: " + e.getMessage());
            Toast.makeText(this, "SDK Sunmi no disponible: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds the one callback kept in printerCallback; earlier ones were already released by
        // printLocalWithSunmiSdk, and an unbind error is ignored while the activity is going away.
        super.onDestroy();
        if (printerCallback != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(this, printerCallback);
            } catch (InnerPrinterException ignored) {
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the activity when the action bar up arrow is pressed; returning true marks the
        // navigation as handled.
        finish();
        return true;
    }
}
