/*
 * Lists devices fetched from DeviceService and routes to the other screens. loadDevices copies the
 * fetched devices into the list that DeviceAdapter also reads, and enables the add button only
 * while fewer than MAX_DEVICES_PER_SESSION devices came back. Tapping a row opens
 * ConfigurationActivity with that device's id, name and model as extras, while the add button
 * opens it with no extras. The list is fetched in onCreate and again in every onResume, so it is
 * re-read whenever the activity returns to the foreground. The action bar leads to
 * BrowserActivity, the printer diagnostic screen, or logout to LoginActivity.
 */
package com.sunmi.printer.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sunmi.printer.R;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.models.Device;
import com.sunmi.printer.services.AuthService;
import com.sunmi.printer.services.DeviceService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private PreferencesManager preferencesManager;
    private DeviceService deviceService;
    private RecyclerView devicesRecyclerView;
    private Button addDeviceButton;
    private Button directPrintButton;
    private ProgressBar progressBar;
    private DeviceAdapter deviceAdapter;
    /**
     * This is the same list instance handed to DeviceAdapter, and loadDevices changes it in place
     * rather than replacing it. Assigning a new list here would leave the adapter reading the old
     * one.
     */
    private List<Device> devices;
    /**
     * The add button is enabled only while the loaded count is below this value. With 1, zero
     * devices enable it and one or more disable it.
     */
    private static final int MAX_DEVICES_PER_SESSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Configurar ActionBar con botón de regreso
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("Mis dispositivos");
        }

        // This must run before the adapter and click listeners are attached, because they use the
        // view fields it assigns.
        initializeViews();
        
        preferencesManager = PreferencesManager.getInstance(this);
        deviceService = new DeviceService(this);
        devices = new ArrayList<>();
        
        // Mostrar indicador de modo si es super admin
        if (preferencesManager.isSuperAdmin()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle("Modo Super Admin");
            }
        }
        
        // Configurar adaptador de dispositivos
        deviceAdapter = new DeviceAdapter(devices, device -> {
            // Navegar a ConfigurationActivity con el dispositivo seleccionado
            Intent intent = new Intent(MainActivity.this, ConfigurationActivity.class);
            // The add button below starts the same activity without any of these extras.
            intent.putExtra("device_id", device.getId());
            intent.putExtra("device_name", device.getName());
            intent.putExtra("device_model", device.getModel());
            startActivity(intent);
        });
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        devicesRecyclerView.setAdapter(deviceAdapter);

        // Configurar listeners
        addDeviceButton.setOnClickListener(v -> {
            // Navegar a ConfigurationActivity para agregar nuevo dispositivo
            Intent intent = new Intent(MainActivity.this, ConfigurationActivity.class);
            startActivity(intent);
        });

        directPrintButton.setOnClickListener(v -> {
            // Navegar directamente a TestPrintActivity
            Intent intent = new Intent(MainActivity.this, TestPrintActivity.class);
            startActivity(intent);
        });

        // Cargar dispositivos
        loadDevices();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Navegar a BrowserActivity
        Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a BrowserActivity already in the back stack, removing
        // the activities above it and delivering the intent to that instance instead of creating a
        // new one. finish() then also removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        return true;
    }

    private void initializeViews() {
        devicesRecyclerView = findViewById(R.id.devices_recycler_view);
        addDeviceButton = findViewById(R.id.add_device_button);
        directPrintButton = findViewById(R.id.btn_direct_print);
        progressBar = findViewById(R.id.progress_bar);
    }

    private void loadDevices() {
        // Both callbacks set it back to GONE, so it stays visible only while a request is pending.
        progressBar.setVisibility(View.VISIBLE);
        
        deviceService.getDevices(new DeviceService.DeviceCallback() {
            @Override
            public void onSuccess(List<Device> loadedDevices) {
                progressBar.setVisibility(View.GONE);
                // Clearing and refilling keeps the instance shared with the adapter. An empty
                // result leaves an empty list.
                devices.clear();
                devices.addAll(loadedDevices);
                deviceAdapter.notifyDataSetChanged();
                
                // Habilitar/deshabilitar botón de agregar basado en el límite
                boolean canAddNewDevice = loadedDevices.size() < MAX_DEVICES_PER_SESSION;
                // With the limit at 1, an empty result gives 0 < 1, so the button is enabled at
                // full opacity. One device gives 1 < 1, which is false, so the button is disabled
                // and drawn at half opacity.
                addDeviceButton.setEnabled(canAddNewDevice);
                addDeviceButton.setAlpha(canAddNewDevice ? 1.0f : 0.5f);
            }

            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                // On failure the count is unknown, so the button is re-enabled at full opacity.
                // The list keeps whatever the last successful load put in it.
                addDeviceButton.setEnabled(true);
                addDeviceButton.setAlpha(1.0f);
                Toast.makeText(MainActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        
        // Mostrar/ocultar opción de Super Admin según el modo
        android.view.MenuItem superAdminItem = menu.findItem(R.id.action_super_admin);
        if (superAdminItem != null) {
            // The item is hidden unless super-admin mode is on, and also whenever
            // preferencesManager is still null.
            superAdminItem.setVisible(preferencesManager != null && preferencesManager.isSuperAdmin());
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Handle home button
        if (id == R.id.action_home) {
            Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
            // This uses the same back-stack handling as onSupportNavigateUp.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        
        // Handle logout button
        if (id == R.id.action_logout) {
            logout();
            return true;
        }

        // Mostrar información de Super Admin si está activo
        if (id == R.id.action_super_admin) {
            Toast.makeText(this, "Modo Super Admin activo", Toast.LENGTH_SHORT).show();
            return true;
        }

        if (id == R.id.action_printer_diagnostic) {
            startActivity(new Intent(MainActivity.this, PrinterDiagnosticActivity.class));
            return true;
        }

        // Handle settings button
        if (id == R.id.action_settings) {
            // The item is consumed without any action, so the superclass never receives it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        new AuthService(this).logout();
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        // AuthService.logout runs first. NEW_TASK with CLEAR_TASK then empties the whole task
        // before LoginActivity starts, so Back cannot return to this screen or any earlier one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onResume() {
        // onResume always follows onCreate, so the first start fetches the device list twice.
        super.onResume();
        // Recargar dispositivos cuando se regresa a esta actividad
        loadDevices();
    }

    // Adaptador para la lista de dispositivos
    private static class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * This is not a copy but MainActivity's devices list, so changes made there show once the
         * adapter is notified.
         */
        private List<Device> devices;
        private DeviceClickListener clickListener;

        interface DeviceClickListener {
            void onDeviceClick(Device device);
        }

        DeviceAdapter(List<Device> devices, DeviceClickListener clickListener) {
            this.devices = devices;
            this.clickListener = clickListener;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself. The parent is
            // still passed so the item's layout params resolve against it.
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_device, parent, false));
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            Device device = devices.get(position);
            holder.bind(device, clickListener);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Each holder looks up its child views once, so rebinding a recycled row avoids repeated
         * findViewById calls.
         */
        static class DeviceViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameTextView;
            private final TextView modelTextView;
            private final TextView sizeTextView;
            private final ImageView deviceImageView;

            DeviceViewHolder(View itemView) {
                super(itemView);
                nameTextView = itemView.findViewById(R.id.device_name);
                modelTextView = itemView.findViewById(R.id.device_model);
                sizeTextView = itemView.findViewById(R.id.device_size);
                deviceImageView = itemView.findViewById(R.id.device_image);
            }

            void bind(Device device, DeviceClickListener listener) {
                nameTextView.setText(device.getName());
                modelTextView.setText("Modelo: " + device.getModel());
                sizeTextView.setText("Tamaño: " + device.getPrinterSize());
                // The listener is replaced on every bind because holders are recycled. The lambda
                // captures this bind's device, so a reused row reports the device it currently
                // shows.
                itemView.setOnClickListener(v -> listener.onDeviceClick(device));
            }
        }
    }
}
