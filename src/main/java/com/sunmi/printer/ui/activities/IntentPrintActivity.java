package com.sunmi.printer.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.printer.R;
import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.databinding.ActivityIntentPrintBinding;
import com.sunmi.printer.services.AndroidLogReporter;
import com.sunmi.printer.services.PrintService;
import com.sunmi.printer.utils.Base64PrintHelper;
import com.sunmi.printer.utils.TicketFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * IntentPrintActivity
 * Vista previa de una impresión recibida por intent (ACTION_PRINT_TEXT) desde otra app.
 *
 * @description
 * 1. Muestra lo recibido (MIME y origen, "N/A" si no vienen)
 * 2. Muestra el contenido tal como se imprimirá (Base64 decodificado y ajustado al papel)
 * 3. "Imprimir ahora" usa PrintService.printDirectly; con éxito cierra, con error permite reintentar
 */
public class IntentPrintActivity extends AppCompatActivity {
    private static final String TAG = "IntentPrintActivity";

    private ActivityIntentPrintBinding binding;
    private PrintService printService;
    private String rawContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityIntentPrintBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.intent_print_title);
        }

        // Mismos extras que lee IntentPrintService
        rawContent = getIntent().getStringExtra(AppConfig.EXTRA_PRINT_CONTENT);
        String mimeType = getIntent().getStringExtra(AppConfig.EXTRA_PRINT_MIME);
        String sourceUri = getIntent().getStringExtra(AppConfig.EXTRA_PRINT_SOURCE_URI);

        PreferencesManager preferencesManager = PreferencesManager.getInstance(this);
        printService = new PrintService(this);

        binding.receivedInfo.setText("MIME: " + (mimeType != null ? mimeType : "N/A")
                + "\nOrigen: " + (sourceUri != null ? sourceUri : "N/A"));

        // Vista previa con la misma cadena que printDirectly: Base64 → texto → ancho de papel
        String decodedText = Base64PrintHelper.prepareForPrint(rawContent);
        binding.previewText.setText(TicketFormatter.formatForPaper(decodedText,
                preferencesManager.getPrinterSize(), preferencesManager.getPrintWidthPercent()));

        binding.printNowButton.setOnClickListener(v -> printNow());
    }

    /**
     * Imprime el contenido recibido; el callback llega en el hilo principal.
     */
    private void printNow() {
        binding.printNowButton.setEnabled(false);
        printService.printDirectly(rawContent, new PrintService.DirectPrintCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(IntentPrintActivity.this, "Impresión enviada", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Error al imprimir desde vista previa: " + error);
                Map<String, Object> payload = new HashMap<>();
                payload.put("phase", "intent_print_activity");
                payload.put("error", error);
                AndroidLogReporter.reportPrintError(
                        IntentPrintActivity.this,
                        TAG,
                        "Error al imprimir desde vista previa",
                        null,
                        "SUNMI_PREVIEW_PRINT_FAIL",
                        payload
                );

                // Se queda en pantalla para reintentar
                binding.printNowButton.setEnabled(true);
                Toast.makeText(IntentPrintActivity.this, "Error al imprimir: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
