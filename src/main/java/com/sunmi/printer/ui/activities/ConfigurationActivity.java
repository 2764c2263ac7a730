/*
 * Lets the user either create a new printer device on the server or edit the local print settings
 * of an existing one. onCreate picks the mode by whether the launching intent carries both
 * device_name and device_model extras. New devices go through enforceSingleDeviceAndCreate, which
 * lists the account's devices with the stored bearer token and calls createDevice only while the
 * count is under the limit; existing devices are saved only to PreferencesManager by
 * saveConfiguration. The selected* fields are filled by spinner listeners and the width buttons,
 * and are read by the save paths, the width preview and the test print. A test print goes to
 * IntentPrintService on K2 hardware and otherwise binds the Sunmi inner printer service, printing
 * in a buffered transaction and reporting each step through AndroidLogReporter. A dialog also
 * edits the internet and local browser URLs and reopens BrowserActivity with the active one.
 */
package com.sunmi.printer.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.printer.BuildConfig;
import com.sunmi.printer.R;
import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;
import com.sunmi.printer.services.AndroidLogReporter;
import com.sunmi.printer.services.IntentPrintService;
import com.sunmi.printer.services.SunmiPrinterManager;
import com.sunmi.printer.utils.TicketFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Configuration Activity
 * Allows adding or editing a Sunmi printer device
 */
public class ConfigurationActivity extends AppCompatActivity {
    
    /**
     * Compared with the size of the device list returned by getDevices; with a value of 1, any
     * existing device blocks creation. The refusal toast spells out the number 1 in its own text,
     * so the two must be changed together.
     */
    private static final int MAX_DEVICES_PER_SESSION = 1;
    
    private ImageView deviceImageView;
    private TextView deviceNameTextView;
    private TextView deviceModelTextView;
    /**
     * Holds the name input and the model spinner; made visible only in new-device mode and set to
     * GONE when editing.
     */
    private LinearLayout newDeviceSection;
    private EditText deviceNameInput;
    private Spinner modelSpinner;
    private Spinner printerSizeSpinner;
    private Spinner connectionTypeSpinner;
    private Spinner keyboardTypeSpinner;
    private TextView printWidthValueTextView;
    private TextView printWidthColumnsTextView;
    private Button widthDecreaseButton;
    private Button widthIncreaseButton;
    private Button testPrintButton;
    private Button resetKioskButton;
    private Button editBrowserUrlButton;
    private Button saveConfigButton;
    private TextView connectionStatusTextView;
    
    private PreferencesManager preferencesManager;
    /**
     * Server id of the device being edited, taken from the device_id extra; saveConfiguration
     * refuses to save while it is null, even in edit mode.
     */
    private String selectedDeviceId;
    /**
     * Working copies of the spinner choices; each stays null until its spinner reports a
     * selection, and each save path substitutes its own default for null.
     */
    private String selectedPrinterSize;
    private String selectedConnectionType;
    /**
     * Seeded from the stored keyboard type in setupSpinners, so it can be null when nothing is
     * stored; saveConfiguration then falls back to letters.
     */
    private String selectedKeyboardType;
    /**
     * Set once in onCreate; decides whether the save button creates a server device or writes
     * local preferences.
     */
    private boolean isNewDevice = false;
    /**
     * Runs parallel to the model spinner, shifted by one: spinner position p maps to index p - 1
     * because position 0 is a placeholder label. The list is replaced wholesale when models load.
     */
    private List<ApiResponses.SunmiModel> sunmiModels = new ArrayList<>();
    /**
     * Model id sent by createDevice and printed on the test ticket; null while the placeholder is
     * selected or before models load, which makes createDevice reject the save.
     */
    private String selectedModel;
    /**
     * Width adjustment percentage, loaded from preferences and stepped by the plus and minus
     * buttons, which stop at 0 and 150.
     */
    private int selectedPrintWidthPercent;
    /**
     * Callback of the current Sunmi service binding; null until the first non-K2 test print.
     */
    private InnerPrinterCallback testPrinterCallback;

    /**
     * Reads printer state and paper through the bound service and logs them under the given phase
     * label, with the state also in hex (state 4 is logged as 0x4). Any exception, including
     * RemoteException, is swallowed, so a failed snapshot never interrupts the print sequence
     * around it.
     */
    private void reportStateSnapshot(String phase, SunmiPrinterService printerService) {
        try {
            int state = printerService.updatePrinterState();
            int paper = printerService.getPrinterPaper();

            Map<String, Object> data = new HashMap<>();
            data.put("phase", phase);
            data.put("printer_state", state);
            data.put("printer_state_hex", "0x" + Integer.toHexString(state));
            data.put("printer_paper", paper);

            AndroidLogReporter.reportPrintError(
                    this,
                    "ConfigurationActivity",
                    "Snapshot estado impresora Sunmi",
                    null,
                    "SUNMI_STATE_SNAPSHOT",
                    data);
        } catch (Exception ignored) {
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        
        // Setup toolbar
        if (getSupportActionBar() != null) {
            // Up navigation is handled by onSupportNavigateUp, which simply finishes.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("Configuración");
        }
        
        // Initialize views
        initializeViews();
        
        // Get preferences manager
        preferencesManager = PreferencesManager.getInstance(this);

        // Debug-only safety button for kiosk channel recovery.
        if (BuildConfig.DEBUG && preferencesManager.isKioskChannelDisabled()) {
            // Shown only when the build is a debug build and the stored kiosk-disabled flag is
            // set. This must run after initializeViews and after preferencesManager is assigned;
            // in release builds initializeViews has already hidden and disabled the button.
            resetKioskButton.setVisibility(View.VISIBLE);
        }
        
        // Get device info from intent
        selectedDeviceId = getIntent().getStringExtra("device_id");
        String deviceName = getIntent().getStringExtra("device_name");
        String deviceModel = getIntent().getStringExtra("device_model");
        
        // Edit mode needs both the name and the model extras. If either is missing the screen
        // switches to creating a new device, even when a device_id extra was passed.
        if (deviceName != null && deviceModel != null) {
            // Managing existing device
            isNewDevice = false;
            deviceNameTextView.setText(deviceName);
            deviceModelTextView.setText("Modelo: " + deviceModel);
            newDeviceSection.setVisibility(LinearLayout.GONE);
        } else {
            // Adding new device
            isNewDevice = true;
            deviceNameTextView.setText("Agregar Dispositivo");
            deviceModelTextView.setText("Selecciona un modelo Sunmi");
            newDeviceSection.setVisibility(LinearLayout.VISIBLE);
            saveConfigButton.setText("Crear Dispositivo");
            // Models load asynchronously. Until the response arrives the model spinner has no
            // adapter and selectedModel stays null, so createDevice rejects a save.
            loadModels();
        }
        
        // Setup spinners
        setupSpinners();
        // Loads the stored width percentage and draws the preview. While selectedPrinterSize is
        // still null, updatePrintWidthUi falls back to the stored printer size.
        setupPrintWidthControls();

        testPrintButton.setOnClickListener(v -> performTestPrint());

        // The listener checks the debug flag again, so a release build cannot clear the flag even
        // if the button were somehow visible.
        resetKioskButton.setOnClickListener(v -> {
            if (!BuildConfig.DEBUG) {
                return;
            }
            preferencesManager.setKioskChannelDisabled(false);
            resetKioskButton.setVisibility(View.GONE);

            Map<String, Object> data = new HashMap<>();
            data.put("phase", "configuration_kiosk_reset");
            data.put("reason", "manual_reset_button");
            // Logged through the print-error reporter under its own code, so the manual re-enable
            // can be traced alongside print events.
            AndroidLogReporter.reportPrintError(
                    this,
                    "ConfigurationActivity",
                    "Canal kiosko rehabilitado manualmente",
                    null,
                    "SUNMI_KIOSK_RESET_ENABLED",
                    data);
            Toast.makeText(this, "Canal kiosko rehabilitado", Toast.LENGTH_SHORT).show();
        });

        editBrowserUrlButton.setOnClickListener(v -> showEditBrowserUrlDialog());
        
        // Save button listener
        saveConfigButton.setOnClickListener(v -> {
            // The mode fixed in onCreate picks the path: a server create guarded by the device
            // limit, or a local preferences write.
            if (isNewDevice) {
                enforceSingleDeviceAndCreate();
            } else {
                saveConfiguration();
            }
        });
    }

    /**
     * Counts the account's devices before creating one. Every early exit restores the button to
     * enabled with its create label so the user can retry: HTTP error, null body, success false,
     * limit reached and network failure.
     */
    private void enforceSingleDeviceAndCreate() {
        String token = "Bearer " + preferencesManager.getUserToken();
        // Disabling the button first keeps a second tap from starting a parallel validation while
        // this request is in flight.
        saveConfigButton.setEnabled(false);
        saveConfigButton.setText("Validando...");

        // The request runs asynchronously through Retrofit; on Android its callbacks are delivered
        // on the main thread, which is why they touch views directly.
        RetrofitClient.getApiService().getDevices(token).enqueue(new Callback<ApiResponses.DeviceListResponse>() {
            @Override
            public void onResponse(Call<ApiResponses.DeviceListResponse> call, Response<ApiResponses.DeviceListResponse> response) {
                // A response counts only when it has HTTP success, a body and a true success flag.
                // Anything else is treated as unverifiable and blocks creation.
                if (!response.isSuccessful() || response.body() == null || !response.body().success) {
                    saveConfigButton.setEnabled(true);
                    saveConfigButton.setText("Crear Dispositivo");
                    Toast.makeText(ConfigurationActivity.this, "No fue posible validar el límite de dispositivos", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A null device list counts as zero devices. With the limit at 1, an empty or null
                // list gives 0 and creation continues, while one listed device gives 1 and stops
                // here.
                int currentDevices = response.body().devices != null ? response.body().devices.size() : 0;
                if (currentDevices >= MAX_DEVICES_PER_SESSION) {
                    saveConfigButton.setEnabled(true);
                    saveConfigButton.setText("Crear Dispositivo");
                    Toast.makeText(ConfigurationActivity.this,
                            "Solo se permite 1 dispositivo por sesión/app. Edita el existente.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Re-enabled so a validation failure in createDevice leaves it usable; createDevice
                // disables it again for its own request.
                saveConfigButton.setEnabled(true);
                saveConfigButton.setText("Crear Dispositivo");
                createDevice();
            }

            @Override
            public void onFailure(Call<ApiResponses.DeviceListResponse> call, Throwable t) {
                saveConfigButton.setEnabled(true);
                saveConfigButton.setText("Crear Dispositivo");
                Toast.makeText(ConfigurationActivity.this, "Error validando dispositivos: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Initialize all view references
     */
    private void initializeViews() {
        deviceImageView = findViewById(R.id.device_image);
        deviceNameTextView = findViewById(R.id.device_name);
        deviceModelTextView = findViewById(R.id.device_model);
        newDeviceSection = findViewById(R.id.new_device_section);
        deviceNameInput = findViewById(R.id.device_name_input);
        modelSpinner = findViewById(R.id.model_spinner);
        printerSizeSpinner = findViewById(R.id.printer_size_spinner);
        connectionTypeSpinner = findViewById(R.id.connection_type_spinner);
        keyboardTypeSpinner = findViewById(R.id.keyboard_type_spinner);
        printWidthValueTextView = findViewById(R.id.print_width_value);
        printWidthColumnsTextView = findViewById(R.id.print_width_columns);
        widthDecreaseButton = findViewById(R.id.width_decrease_button);
        widthIncreaseButton = findViewById(R.id.width_increase_button);
        testPrintButton = findViewById(R.id.test_print_button);
        resetKioskButton = findViewById(R.id.reset_kiosk_button);
        editBrowserUrlButton = findViewById(R.id.edit_browser_url_button);
        saveConfigButton = findViewById(R.id.save_config_button);
        connectionStatusTextView = findViewById(R.id.connection_status);

        // Release builds hide and disable the kiosk reset button regardless of stored state;
        // onCreate only ever makes it visible in debug.
        if (!BuildConfig.DEBUG) {
            resetKioskButton.setVisibility(View.GONE);
            resetKioskButton.setEnabled(false);
        }
    }

    /**
     * Fetches the model catalog without a token. On success it rebuilds the model spinner with a
     * placeholder entry first; failures only show a toast and leave the spinner as it was.
     */
    private void loadModels() {
        RetrofitClient.getApiService().getModels().enqueue(new Callback<ApiResponses.ModelsResponse>() {
            @Override
            public void onResponse(Call<ApiResponses.ModelsResponse> call, Response<ApiResponses.ModelsResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    sunmiModels = response.body().models;
                    List<String> labels = new ArrayList<>();
                    labels.add("-- Selecciona modelo --");
                    for (ApiResponses.SunmiModel m : sunmiModels) {
                        // Each entry shows the model label followed by its series in parentheses,
                        // and the entries keep the order of the response list.
                        labels.add(m.label + " (" + m.series + ")");
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ConfigurationActivity.this, android.R.layout.simple_spinner_item, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    modelSpinner.setAdapter(adapter);
                    modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is the placeholder and clears the selection. For example,
                            // position 3 reads the entry at index 2: its id becomes selectedModel
                            // and its label replaces the header's model text.
                            if (position > 0) {
                                selectedModel = sunmiModels.get(position - 1).id;
                                deviceModelTextView.setText("Modelo: " + sunmiModels.get(position - 1).label);
                            } else {
                                selectedModel = null;
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                } else {
                    Toast.makeText(ConfigurationActivity.this, "Error al cargar modelos", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ApiResponses.ModelsResponse> call, Throwable t) {
                Toast.makeText(ConfigurationActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Validation failures return before the button is touched. When called from
     * enforceSingleDeviceAndCreate, the button has been re-enabled at that point.
     */
    private void createDevice() {
        // The name is trimmed, so input of only spaces counts as empty and marks the field with an
        // error instead of sending a request.
        String name = deviceNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            deviceNameInput.setError("Ingresa un nombre");
            return;
        }
        if (selectedModel == null) {
            Toast.makeText(this, "Selecciona un modelo", Toast.LENGTH_SHORT).show();
            return;
        }
        // An unset size or connection falls back to the literals 80mm and USB. The value is
        // written back to the field, so later reads see it too.
        if (selectedPrinterSize == null) selectedPrinterSize = "80mm";
        if (selectedConnectionType == null) selectedConnectionType = "USB";

        // Disabled only after validation passes, so a rejected form leaves the button usable; both
        // callbacks below restore it.
        saveConfigButton.setEnabled(false);
        saveConfigButton.setText("Creando...");

        String token = "Bearer " + preferencesManager.getUserToken();
        ApiResponses.CreateDeviceRequest body = new ApiResponses.CreateDeviceRequest(
                name, selectedModel, selectedPrinterSize, selectedConnectionType);

        RetrofitClient.getApiService().createDevice(body, token).enqueue(
                new Callback<ApiResponses.DeviceCreateResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponses.DeviceCreateResponse> call, Response<ApiResponses.DeviceCreateResponse> response) {
                        saveConfigButton.setEnabled(true);
                        saveConfigButton.setText("Crear Dispositivo");
                        // Success needs HTTP success, a body and a true success flag, and then
                        // closes the screen. Otherwise the server's message is shown when present,
                        // or a generic text when it is not.
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(ConfigurationActivity.this, "Dispositivo creado exitosamente", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            String msg = (response.body() != null && response.body().message != null)
                                    ? response.body().message : "Error al crear dispositivo";
                            Toast.makeText(ConfigurationActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<ApiResponses.DeviceCreateResponse> call, Throwable t) {
                        saveConfigButton.setEnabled(true);
                        saveConfigButton.setText("Crear Dispositivo");
                        Toast.makeText(ConfigurationActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    /**
     * Setup spinners with values
     */
    private void setupSpinners() {
        // Printer size spinner
        ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(
        this,
        R.array.printer_sizes,
        android.R.layout.simple_spinner_item
        );
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerSizeSpinner.setAdapter(sizeAdapter);
        
        // Set saved printer size
        String savedPrinterSize = preferencesManager.getPrinterSize();
        if (savedPrinterSize != null) {
            // A stored size that is not an exact entry of R.array.printer_sizes gives position -1
            // and is ignored, leaving the spinner's default first entry.
            int position = sizeAdapter.getPosition(savedPrinterSize);
            if (position >= 0) {
                printerSizeSpinner.setSelection(position);
            }
        }
        
        printerSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen entry's text as the size and recomputes the width preview,
                // because the column count depends on paper size.
                selectedPrinterSize = parent.getItemAtPosition(position).toString();
                updatePrintWidthUi();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        
        // Connection type spinner
        ArrayAdapter<CharSequence> connectionAdapter = ArrayAdapter.createFromResource(
        this,
        R.array.connection_types,
        android.R.layout.simple_spinner_item
        );
        connectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectionTypeSpinner.setAdapter(connectionAdapter);
        
        // Set saved connection type
        String savedConnectionType = preferencesManager.getConnectionType();
        if (savedConnectionType != null) {
            // Same matching as for size: only an exact entry of R.array.connection_types is
            // restored.
            int position = connectionAdapter.getPosition(savedConnectionType);
            if (position >= 0) {
                connectionTypeSpinner.setSelection(position);
            }
        }
        
        connectionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored as the entry text; unlike size, it does not affect the width preview.
                selectedConnectionType = parent.getItemAtPosition(position).toString();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        ArrayAdapter<CharSequence> keyboardTypeAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.keyboard_types,
                android.R.layout.simple_spinner_item
        );
        keyboardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyboardTypeSpinner.setAdapter(keyboardTypeAdapter);

        String savedKeyboardType = preferencesManager.getBrowserKeyboardType();
        // Keyboard type maps by position only: index 1 means numeric, and every other stored
        // value, including null, selects index 0. R.array.keyboard_types must keep that order, and
        // the listener below applies the same mapping in reverse.
        int keyboardPosition = (PreferencesManager.KEYBOARD_TYPE_NUMERIC.equals(savedKeyboardType)) ? 1 : 0;
        keyboardTypeSpinner.setSelection(keyboardPosition);
        // Copies the stored value rather than the spinner's entry, so it stays null when nothing
        // is stored until the spinner reports a selection.
        selectedKeyboardType = savedKeyboardType;

        keyboardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedKeyboardType = (position == 1) ? PreferencesManager.KEYBOARD_TYPE_NUMERIC : PreferencesManager.KEYBOARD_TYPE_LETTERS;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupPrintWidthControls() {
        // Starts from the stored percentage. The buttons change only this field, and only
        // saveConfiguration writes it back.
        selectedPrintWidthPercent = preferencesManager.getPrintWidthPercent();
        updatePrintWidthUi();

        widthIncreaseButton.setOnClickListener(v -> {
            // Steps by one per tap. At 150 an increase is ignored and at 0 a decrease is ignored,
            // so the value stays within 0 to 150 as long as the stored value started there.
            if (selectedPrintWidthPercent < 150) {
                selectedPrintWidthPercent++;
                updatePrintWidthUi();
            }
        });

        widthDecreaseButton.setOnClickListener(v -> {
            if (selectedPrintWidthPercent > 0) {
                selectedPrintWidthPercent--;
                updatePrintWidthUi();
            }
        });
    }

    /**
     * Recomputes the preview from the current size and percentage with
     * TicketFormatter.getLineWidth. It returns early when either text view is missing, since the
     * size spinner's listener calls it as well.
     */
    private void updatePrintWidthUi() {
        if (printWidthValueTextView == null || printWidthColumnsTextView == null) {
            return;
        }

        // Uses the spinner's choice once one has been made and the stored size before that, so the
        // preview has a size to work with before the first selection callback.
        String effectivePrinterSize = (selectedPrinterSize != null)
                ? selectedPrinterSize
                : preferencesManager.getPrinterSize();
        int effectiveColumns = TicketFormatter.getLineWidth(effectivePrinterSize, selectedPrintWidthPercent);
        // For example, a percentage of 90 shows 90%, and the column line shows whatever
        // getLineWidth returns for the current size at 90.
        printWidthValueTextView.setText(selectedPrintWidthPercent + "%");
        printWidthColumnsTextView.setText("Ancho efectivo: " + effectiveColumns + " columnas");
    }

    /**
     * Logs build and start markers, shows a connecting status and builds a ticket from the current
     * on-screen settings, which need not be saved. Then it takes one of two routes: K2 hardware
     * hands the text to IntentPrintService, and other devices bind the Sunmi inner printer service
     * and print from the connection callback.
     */
    private void performTestPrint() {
        // Checked once up front; the result is both logged and used to pick the route.
        boolean kioskDevice = isK2Device();

        Map<String, Object> buildData = new HashMap<>();
        buildData.put("phase", "configuration_build_marker");
        buildData.put("version_name", BuildConfig.VERSION_NAME);
        buildData.put("version_code", BuildConfig.VERSION_CODE);
        buildData.put("is_k2", kioskDevice);
        AndroidLogReporter.reportPrintError(
                this,
                "ConfigurationActivity",
                "Marca de versión en prueba de impresión",
                null,
                "APP_BUILD_MARKER",
                buildData);

        Map<String, Object> startData = new HashMap<>();
        startData.put("phase", "configuration_native_start");
        startData.put("selected_device_id", selectedDeviceId);
        startData.put("selected_model", selectedModel);
        AndroidLogReporter.reportPrintError(
                this,
                "ConfigurationActivity",
                "Inicio de prueba nativa Sunmi",
                null,
                "SUNMI_TEST_START",
                startData);

        connectionStatusTextView.setText("Conectando a impresora Sunmi...");
        connectionStatusTextView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));

        // Same size fallback as the width preview, so the printed column count matches the one
        // shown on screen.
        String effectivePrinterSize = (selectedPrinterSize != null)
            ? selectedPrinterSize
            : preferencesManager.getPrinterSize();
        int effectiveColumns = TicketFormatter.getLineWidth(effectivePrinterSize, selectedPrintWidthPercent);
        // The device line uses the header text, which in new-device mode is the add-device title
        // rather than a typed name.
        String deviceLabel = (deviceNameTextView.getText() != null) ? deviceNameTextView.getText().toString() : "N/A";
        String modelLabel = (selectedModel != null && !selectedModel.isEmpty()) ? selectedModel : "N/A";
        // The date line is the raw epoch time in milliseconds, not a formatted date. The width
        // line shows both numbers, for example 100% (48 cols) when getLineWidth returns 48.
        String testContent = "PRUEBA NATIVA SUNMI K2\n"
            + "Dispositivo: " + deviceLabel + "\n"
            + "Modelo: " + modelLabel + "\n"
            + "Ajuste ancho: " + selectedPrintWidthPercent + "% (" + effectiveColumns + " cols)\n"
            + "Fecha: " + System.currentTimeMillis();
                // Both routes print this same formatted text, so K2 and bound-service prints carry
                // identical content.
                String formattedTestContent = TicketFormatter.formatForPaper(
                    testContent,
                    effectivePrinterSize,
                    selectedPrintWidthPercent
                );

        // K2 devices return here and never bind the service, so testPrinterCallback is left as it
        // was.
        if (kioskDevice) {
            dispatchKioskTestPrint(formattedTestContent);
            return;
        }

        // This callback is kept in a field so that onDestroy can unbind the same instance it
        // bound. Each test print releases the previous binding before replacing it.
        if (testPrinterCallback != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(this, testPrinterCallback);
            } catch (InnerPrinterException ignored) {
            }
        }
        // onConnected runs the whole print sequence. Each status change is posted with
        // runOnUiThread so that view updates run on the main thread.
        testPrinterCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                runOnUiThread(() -> connectionStatusTextView.setText("Imprimiendo prueba nativa..."));
                try {
                    // Initializes the printer with a callback whose methods all do nothing, so
                    // init results are not observed.
                    service.printerInit(new InnerResultCallback() {
                        @Override
                        public void onRunResult(boolean isSuccess) throws RemoteException {
                        }

                        @Override
                        public void onReturnString(String result) throws RemoteException {
                        }

                        @Override
                        public void onRaiseException(int code, String msg) throws RemoteException {
                        }

                        @Override
                        public void onPrintResult(int code, String msg) throws RemoteException {
                        }
                    });

                    // This snapshot before the transaction pairs with the one taken after the
                    // commit call.
                    reportStateSnapshot("configuration_native_before_print", service);

                    // State and paper are read a second time for the precheck log, separately from
                    // the snapshot above.
                    int printerState = service.updatePrinterState();
                    int printerPaper = service.getPrinterPaper();
                    Map<String, Object> prePayload = new HashMap<>();
                    prePayload.put("phase", "configuration_native_precheck");
                    prePayload.put("printer_state_before", printerState);
                    prePayload.put("printer_paper", printerPaper);
                    AndroidLogReporter.reportPrintError(
                            ConfigurationActivity.this,
                            "ConfigurationActivity",
                            "Pre-check de impresora antes de imprimir",
                            null,
                            "SUNMI_PRECHECK",
                            prePayload);

                    // Normal and updating states pass silently. Any other state is only logged as
                    // a warning, and printing still goes ahead.
                    if (printerState != SunmiPrinterManager.STATUS_NORMAL && printerState != SunmiPrinterManager.STATUS_UPDATING) {
                        Map<String, Object> statePayload = new HashMap<>();
                        statePayload.put("phase", "configuration_native_precheck");
                        statePayload.put("printer_state", printerState);
                        statePayload.put("printer_state_hex", "0x" + Integer.toHexString(printerState));
                        statePayload.put("printer_paper", printerPaper);
                        AndroidLogReporter.reportPrintError(
                                ConfigurationActivity.this,
                                "ConfigurationActivity",
                                "Estado de impresora no normal antes de imprimir",
                                null,
                                "SUNMI_STATE_WARN",
                                statePayload);
                    }

                    Map<String, Object> txStartPayload = new HashMap<>();
                    txStartPayload.put("phase", "configuration_native_transaction");
                    txStartPayload.put("step", "before_enter_buffer");
                    AndroidLogReporter.reportPrintError(
                            ConfigurationActivity.this,
                            "ConfigurationActivity",
                            "Inicio modo transaccional de impresión",
                            null,
                            "SUNMI_TX_MODE_START",
                            txStartPayload);

                    // From here until exitPrinterBufferWithCallback, commands are buffered as one
                    // job that the exit call commits.
                    service.enterPrinterBuffer(true);

                    // Two newlines are appended to the ticket. This callback reports both the run
                    // result and the print result and updates the status; whichever posted update
                    // runs last decides what stays on screen.
                    service.printText(
                            formattedTestContent + "\n\n",
                            new InnerResultCallback() {
                                @Override
                                public void onRunResult(boolean isSuccess) throws RemoteException {
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("phase", "configuration_native_callback");
                                    data.put("callback", "onRunResult");
                                    data.put("success", isSuccess);
                                    AndroidLogReporter.reportPrintError(
                                            ConfigurationActivity.this,
                                            "ConfigurationActivity",
                                            "Callback onRunResult de impresión nativa",
                                            null,
                                            isSuccess ? "SUNMI_RUN_OK" : "SUNMI_RUN_FAIL",
                                            data);

                                    runOnUiThread(() -> {
                                        if (isSuccess) {
                                            connectionStatusTextView.setText("Impresión nativa completada ✓");
                                            connectionStatusTextView.setTextColor(
                                                    getResources().getColor(android.R.color.holo_green_light));
                                            Toast.makeText(
                                                    ConfigurationActivity.this,
                                                    "Impresión enviada a Sunmi K2",
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            connectionStatusTextView.setText("Fallo nativo Sunmi");
                                            connectionStatusTextView.setTextColor(
                                                    getResources().getColor(android.R.color.holo_red_light));
                                        }
                                    });
                                }

                                @Override
                                public void onReturnString(String result) throws RemoteException {
                                }

                                @Override
                                public void onRaiseException(int code, String msg) throws RemoteException {
                                    // The exception code becomes part of the reported error code,
                                    // so each distinct code gets its own label; code 3, for
                                    // example, is reported as SUNMI_NATIVE_EXCEPTION_3.
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("phase", "configuration_native_print");
                                    data.put("sunmi_code", code);
                                    data.put("sunmi_message", msg);
                                    AndroidLogReporter.reportPrintError(
                                            ConfigurationActivity.this,
                                            "ConfigurationActivity",
                                            "Excepción nativa Sunmi en impresión de prueba",
                                            null,
                                            "SUNMI_NATIVE_EXCEPTION_" + code,
                                            data);

                                    runOnUiThread(() -> {
                                        connectionStatusTextView.setText("Error Sunmi [" + code + "]: " + msg);
                                        connectionStatusTextView.setTextColor(
                                                getResources().getColor(android.R.color.holo_red_light));
                                        Toast.makeText(
                                                ConfigurationActivity.this,
                                                "Error Sunmi " + code + ": " + msg,
                                                Toast.LENGTH_LONG).show();
                                    });
                                }

                                @Override
                                public void onPrintResult(int code, String msg) throws RemoteException {
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("phase", "configuration_native_callback");
                                    data.put("callback", "onPrintResult");
                                    data.put("sunmi_code", code);
                                    data.put("sunmi_message", msg);
                                    AndroidLogReporter.reportPrintError(
                                            ConfigurationActivity.this,
                                            "ConfigurationActivity",
                                            "Callback onPrintResult de impresión nativa",
                                            null,
                                            "SUNMI_PRINT_RESULT_" + code,
                                            data);

                                    // Code 0 is treated as success and turns the status green. Any
                                    // other code is shown as a number and the color is left
                                    // unchanged.
                                    if (code != 0) {
                                        runOnUiThread(() ->
                                                connectionStatusTextView.setText("Resultado impresión código: " + code));
                                    } else {
                                        // Only update status here
                                        runOnUiThread(() -> {
                                            connectionStatusTextView.setText("Impresión finalizada (code 0) ✓");
                                            connectionStatusTextView.setTextColor(
                                                    getResources().getColor(android.R.color.holo_green_light));
                                        });
                                    }
                                }
                            });

                    // Feed blank lines after the ticket
                    service.lineWrap(6, null);
                    // Together with the line wrap above and the newline print, the tail adds eight
                    // wrapped lines and one more newline. All of it is still inside the buffer, so
                    // it prints with the ticket.
                    service.lineWrap(2, null);
                    service.printText("\n", null);

                    // Exit buffer and commit the queued print job
                    service.exitPrinterBufferWithCallback(true, new InnerResultCallback() {
                        @Override
                        public void onRunResult(boolean isSuccess) throws RemoteException {
                            // The transaction callbacks only log; none of them changes the
                            // on-screen status.
                            Map<String, Object> data = new HashMap<>();
                            data.put("phase", "configuration_native_transaction");
                            data.put("callback", "exitPrinterBufferWithCallback.onRunResult");
                            data.put("success", isSuccess);
                            AndroidLogReporter.reportPrintError(
                                    ConfigurationActivity.this,
                                    "ConfigurationActivity",
                                    "Resultado transacción impresión (buffer)",
                                    null,
                                    isSuccess ? "SUNMI_TX_OK" : "SUNMI_TX_FAIL",
                                    data);
                        }

                        @Override
                        public void onReturnString(String result) throws RemoteException {
                        }

                        @Override
                        public void onRaiseException(int code, String msg) throws RemoteException {
                            Map<String, Object> data = new HashMap<>();
                            data.put("phase", "configuration_native_transaction");
                            data.put("callback", "exitPrinterBufferWithCallback.onRaiseException");
                            data.put("sunmi_code", code);
                            data.put("sunmi_message", msg);
                            AndroidLogReporter.reportPrintError(
                                    ConfigurationActivity.this,
                                    "ConfigurationActivity",
                                    "Excepción en transacción impresión (buffer)",
                                    null,
                                    "SUNMI_TX_EXCEPTION_" + code,
                                    data);
                        }

                        @Override
                        public void onPrintResult(int code, String msg) throws RemoteException {
                            Map<String, Object> data = new HashMap<>();
                            data.put("phase", "configuration_native_transaction");
                            data.put("callback", "exitPrinterBufferWithCallback.onPrintResult");
                            data.put("sunmi_code", code);
                            data.put("sunmi_message", msg);
                            AndroidLogReporter.reportPrintError(
                                    ConfigurationActivity.this,
                                    "ConfigurationActivity",
                                    "PrintResult transacción impresión (buffer)",
                                    null,
                                    "SUNMI_TX_PRINT_RESULT_" + code,
                                    data);
                        }
                    });

                    // Taken as soon as the commit call returns; the commit result arrives
                    // separately through the callback above.
                    reportStateSnapshot("configuration_native_after_print", service);

                    Map<String, Object> commitData = new HashMap<>();
                    commitData.put("phase", "configuration_native_commit");
                    commitData.put("callback", "lineWrap_commit");
                    commitData.put("success", true);
                    // Logged as success whenever every call above returned without a
                    // RemoteException. The actual outcomes come only from the callbacks.
                    AndroidLogReporter.reportPrintError(
                            ConfigurationActivity.this,
                            "ConfigurationActivity",
                            "Commit final de impresión nativa (lineWrap)",
                            null,
                            "SUNMI_COMMIT_OK",
                            commitData);

                    runOnUiThread(() -> {
                        connectionStatusTextView.setText("Impresión enviada al motor Sunmi ✓");
                        connectionStatusTextView.setTextColor(
                                getResources().getColor(android.R.color.holo_green_light));
                    });
                } catch (RemoteException e) {
                    // A RemoteException from init, the state reads, buffering or printing skips
                    // the remaining steps. It is logged with the exception attached, and its
                    // message is shown in red.
                    Map<String, Object> data = new HashMap<>();
                    data.put("phase", "configuration_native_print");
                    data.put("reason", "remote_exception");
                    AndroidLogReporter.reportPrintError(
                            ConfigurationActivity.this,
                            "ConfigurationActivity",
                            "RemoteException en impresión nativa",
                            e,
                            "SUNMI_REMOTE_EXCEPTION",
                            data);

                    runOnUiThread(() -> {
                        connectionStatusTextView.setText("Error remoto Sunmi: " + e.getMessage());
                        connectionStatusTextView.setTextColor(
                                getResources().getColor(android.R.color.holo_red_light));
                    });
                }
            }

            @Override
            protected void onDisconnected() {
                // Fires when the bound service goes away. It only logs and shows a red status; the
                // callback field is kept so onDestroy can still unbind it.
                Map<String, Object> data = new HashMap<>();
                data.put("phase", "configuration_native_bind");
                data.put("reason", "service_disconnected");
                AndroidLogReporter.reportPrintError(
                        ConfigurationActivity.this,
                        "ConfigurationActivity",
                        "Servicio Sunmi desconectado en prueba",
                        null,
                        "SUNMI_SERVICE_DISCONNECTED",
                        data);

                runOnUiThread(() -> {
                    connectionStatusTextView.setText("Impresora Sunmi desconectada");
                    connectionStatusTextView.setTextColor(
                            getResources().getColor(android.R.color.holo_red_light));
                });
            }
        };

        try {
            // If bindService returns false the bind did not start and onConnected will not run.
            // The catch below handles an SDK that cannot be used on this device.
            boolean started = InnerPrinterManager.getInstance().bindService(this, testPrinterCallback);
            if (!started) {
                connectionStatusTextView.setText("No se pudo conectar al servicio Sunmi");
                connectionStatusTextView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                Toast.makeText(this, "No se pudo conectar al servicio Sunmi", Toast.LENGTH_LONG).show();
            }
        } catch (InnerPrinterException e) {
            connectionStatusTextView.setText("SDK Sunmi no disponible: " + e.getMessage());
            connectionStatusTextView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }

    /**
     * Both properties are upper-cased and matched by substring, so letter case does not matter.
     * For example, a manufacturer of sunmi with a model of k2 becomes SUNMI and K2 and returns
     * true; a null property counts as empty and gives false.
     */
    private boolean isK2Device() {
        String model = Build.MODEL != null ? Build.MODEL.toUpperCase() : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toUpperCase() : "";
        return manufacturer.contains("SUNMI") && model.contains("K2");
    }

    private void dispatchKioskTestPrint(String testContent) {
        try {
            // Sends an explicit intent to IntentPrintService with the text and a text/plain MIME
            // type under the AppConfig keys. The service does the printing, so this screen reports
            // only the dispatch, not a print result.
            Intent printIntent = new Intent(this, IntentPrintService.class);
            printIntent.setAction(AppConfig.ACTION_PRINT_TEXT);
            printIntent.putExtra(AppConfig.EXTRA_PRINT_CONTENT, testContent);
            printIntent.putExtra(AppConfig.EXTRA_PRINT_MIME, "text/plain");
            startService(printIntent);

            Map<String, Object> data = new HashMap<>();
            data.put("phase", "configuration_kiosk_dispatch");
            data.put("reason", "k2_route_to_intent_service");
            AndroidLogReporter.reportPrintError(
                    this,
                    "ConfigurationActivity",
                    "Prueba enviada por canal kiosko IntentPrintService",
                    null,
                    "SUNMI_KIOSK_DISPATCH",
                    data);

            connectionStatusTextView.setText("Prueba enviada por canal kiosko...");
            connectionStatusTextView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            Toast.makeText(this, "Prueba enviada al canal kiosko", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // A failure to start the service is only logged; the status keeps the connecting text
            // set by performTestPrint.
            Map<String, Object> data = new HashMap<>();
            data.put("phase", "configuration_kiosk_dispatch");
            data.put("reason", "dispatch_exception");
            AndroidLogReporter.reportPrintError(
                    this,
                    "ConfigurationActivity",
                    "Error al enviar prueba por canal kiosko",
                    e,
                    "SUNMI_KIOSK_DISPATCH_EXCEPTION",
                    data);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the last Sunmi binding, if there is one; devices that only took the K2 route
        // never set the field. Unbind errors are ignored because the activity is ending.
        super.onDestroy();
        if (testPrinterCallback != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(this, testPrinterCallback);
            } catch (InnerPrinterException ignored) {
            }
        }
    }
    
    /**
     * Save configuration
     */
    private void saveConfiguration() {
        // Apply defaults for unset values
        if (selectedPrinterSize == null) {
            // Defaults here come from AppConfig constants, while createDevice uses string
            // literals. Like there, each default is written back to its field before saving.
            selectedPrinterSize = AppConfig.PrinterSize.SIZE_80MM.getValue();
        }
        if (selectedConnectionType == null) {
            selectedConnectionType = AppConfig.ConnectionType.USB.getValue();
        }
        if (selectedKeyboardType == null) {
            selectedKeyboardType = PreferencesManager.KEYBOARD_TYPE_LETTERS;
        }
        
        // Edit mode writes only local preferences and sends nothing to the server. Without a
        // device_id extra nothing is saved, and the screen stays open with an error toast.
        if (selectedDeviceId != null) {
            // Save to preferences
            preferencesManager.setDeviceId(selectedDeviceId);
            preferencesManager.setPrinterSize(selectedPrinterSize);
            // The width percentage is stored only here, so createDevice does not save width
            // changes made on a new-device screen.
            preferencesManager.setPrintWidthPercent(selectedPrintWidthPercent);
            preferencesManager.setConnectionType(selectedConnectionType);
            preferencesManager.setBrowserKeyboardType(selectedKeyboardType);
            
            Toast.makeText(this, "Configuración guardada", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "Error al guardar configuración", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a dialog to edit both browser URLs and pick the active one, then stores them and
     * reopens BrowserActivity. Nothing is written unless Guardar passes validation.
     */
    private void showEditBrowserUrlDialog() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At a density of 2.0 this gives 32 px on the sides and 16 px on
        // top, with no bottom padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);

        final EditText internetUrlInput = new EditText(this);
        internetUrlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        internetUrlInput.setHint("URL internet (https://tu-dominio.com)");

        final EditText localUrlInput = new EditText(this);
        localUrlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        localUrlInput.setHint("URL local (http://192.168.x.x:puerto)");

        String internetUrl = preferencesManager.getBrowserUrlInternet();
        String localUrl = preferencesManager.getBrowserUrlLocal();
        // An empty stored internet URL falls back to the single browser URL preference, so older
        // setups still show their current address in the internet field.
        if (internetUrl == null || internetUrl.trim().isEmpty()) {
            internetUrl = preferencesManager.getBrowserUrl();
        }

        if (internetUrl != null && !internetUrl.trim().isEmpty()) {
            internetUrlInput.setText(internetUrl);
            internetUrlInput.setSelection(internetUrl.length());
        }
        // The local field has no fallback and stays empty when nothing local is stored.
        if (localUrl != null && !localUrl.trim().isEmpty()) {
            localUrlInput.setText(localUrl);
        }

        RadioGroup activeGroup = new RadioGroup(this);
        activeGroup.setOrientation(RadioGroup.VERTICAL);
        RadioButton internetRadio = new RadioButton(this);
        internetRadio.setText("Usar URL de internet");
        internetRadio.setId(View.generateViewId());
        RadioButton localRadio = new RadioButton(this);
        localRadio.setText("Usar URL local");
        localRadio.setId(View.generateViewId());
        activeGroup.addView(internetRadio);
        activeGroup.addView(localRadio);

        // Only the local type constant checks the local radio; any other value, including null,
        // checks internet.
        String activeType = preferencesManager.getActiveBrowserUrlType();
        if (PreferencesManager.BROWSER_URL_TYPE_LOCAL.equals(activeType)) {
            localRadio.setChecked(true);
        } else {
            internetRadio.setChecked(true);
        }

        container.addView(internetUrlInput);
        container.addView(localUrlInput);
        container.addView(activeGroup);

        new AlertDialog.Builder(this)
                .setTitle("Configurar URLs del Browser")
                .setView(container)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    // The previous values are read at save time, not when the dialog opened, for
                    // the change detection below.
                    String previousInternetUrl = preferencesManager.getBrowserUrlInternet();
                    String previousLocalUrl = preferencesManager.getBrowserUrlLocal();

                    String newInternetUrl = internetUrlInput.getText().toString().trim();
                    String newLocalUrl = localUrlInput.getText().toString().trim();

                    if (!newInternetUrl.isEmpty()
                            && !newInternetUrl.startsWith("http://")
                            && !newInternetUrl.startsWith("https://")) {
                        newInternetUrl = "http://" + newInternetUrl;
                    }
                    if (!newLocalUrl.isEmpty()
                            && !newLocalUrl.startsWith("http://")
                            && !newLocalUrl.startsWith("https://")) {
                        newLocalUrl = "http://" + newLocalUrl;
                    }

                    boolean useLocal = activeGroup.getCheckedRadioButtonId() == localRadio.getId();

                    // A single edited URL becomes the active one
                    String prevInternet = previousInternetUrl != null ? previousInternetUrl.trim() : "";
                    // Null stored values count as empty. The comparison below ignores case and
                    // uses the trimmed stored values.
                    String prevLocal = previousLocalUrl != null ? previousLocalUrl.trim() : "";
                    boolean internetChanged = !prevInternet.equalsIgnoreCase(newInternetUrl);
                    boolean localChanged = !prevLocal.equalsIgnoreCase(newLocalUrl);

                    // If exactly one URL changed and it is non-empty, that URL becomes active and
                    // overrides the radio buttons; if both or neither changed, the radio choice
                    // stands. For example, editing only the local field activates local even while
                    // internet is checked.
                    if (localChanged && !internetChanged && !newLocalUrl.isEmpty()) {
                        useLocal = true;
                    } else if (internetChanged && !localChanged && !newInternetUrl.isEmpty()) {
                        useLocal = false;
                    }

                    // The active URL must be non-empty. Returning here skips saving, but the
                    // builder's button still closes the dialog, so the typed values are discarded.
                    if (useLocal && newLocalUrl.isEmpty()) {
                        Toast.makeText(this, "Debes ingresar la URL local para activarla", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!useLocal && newInternetUrl.isEmpty()) {
                        Toast.makeText(this, "Debes ingresar la URL de internet para activarla", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Both URLs are stored even when one of them is empty, which clears that
                    // entry.
                    preferencesManager.setBrowserUrlInternet(newInternetUrl);
                    preferencesManager.setBrowserUrlLocal(newLocalUrl);
                    preferencesManager.setActiveBrowserUrlType(useLocal
                            ? PreferencesManager.BROWSER_URL_TYPE_LOCAL
                            : PreferencesManager.BROWSER_URL_TYPE_INTERNET);

                    String effectiveUrl = useLocal ? newLocalUrl : newInternetUrl;
                    // The single browser URL preference mirrors the active address, so readers of
                    // getBrowserUrl see the new choice.
                    preferencesManager.setBrowserUrl(effectiveUrl);

                    Toast.makeText(this,
                            "URLs actualizadas. Activa: " + (useLocal ? "Local" : "Internet"),
                            Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("browser_url", effectiveUrl);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing BrowserActivity in the task.
                    // The activities above it, this one included, are finished, and it receives
                    // the intent with the new URL instead of being recreated.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                })
                .show();
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes the screen, without saving.
        finish();
        return true;
    }
}
