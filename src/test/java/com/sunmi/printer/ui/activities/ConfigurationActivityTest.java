/*
 * Robolectric tests that drive ConfigurationActivity with a BackendStub returned by TestEnv.setUp,
 * and check the results in the activity's views, toasts, started intents, the stub's request and
 * error logs, and PreferencesManager. Each test starts activated and logged in. create() opens the
 * screen in new-device mode and waits for the model list to load. edit() opens it for an existing
 * device and does not wait. The URL-dialog tests find the dialog's fields by walking its view
 * tree, so they depend on the order of those fields in the layout.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sunmi.printer.R;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    /**
     * Its requests() list holds entries such as "POST /api/devices 201", and its errorLogs()
     * entries carry an "error_code"; the tests assert on both.
     */
    private BackendStub backend;
    private PreferencesManager prefs;

    /**
     * Activation and login run before any activity is built, so each screen the tests open starts
     * with a session.
     */
    @Before
    public void setUp() {
        backend = TestEnv.setUp();
        prefs = PreferencesManager.getInstance(TestEnv.context());
        TestEnv.activate();
        TestEnv.login("ana@example.com", "secreto");
    }

    /**
     * With no extras the screen shows new_device_section. Waiting for exactly 9 model entries
     * means later position-based selections hit loaded models: position 3 is "V2 Pro (V)" and
     * position 7 is K2.
     */
    private static ConfigurationActivity create() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        Spinner models = activity.findViewById(R.id.model_spinner);
        TestEnv.waitFor(() -> models.getCount() == 9);
        return activity;
    }

    /**
     * Device id "7", name and model K2 in the extras put the screen in edit mode, with
     * new_device_section GONE and the model label filled.
     */
    private static ConfigurationActivity edit() {
        Intent intent = new Intent(TestEnv.context(), ConfigurationActivity.class)
                .putExtra("device_id", "7").putExtra("device_name", "Caja 1").putExtra("device_model", "K2");
        return Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
    }

    /**
     * waitFor is called with a condition that already holds, so it returns after one pass of
     * whatever it runs before checking, before the caller reads the screen.
     */
    private static void select(ConfigurationActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        TestEnv.waitFor(() -> true);
    }

    private static String text(ConfigurationActivity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Each call is one step of the width buttons: 10 decrease clicks take 100% to 90%, and 70
     * increase clicks from 90% would give 160% but stop at 150%.
     */
    private static void click(ConfigurationActivity activity, int viewId, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(viewId).performClick();
        }
    }

    @Test
    public void createDeviceValidatesThenCreatesOnBackendAndRefusesASecond() {
        ConfigurationActivity activity = create();
        assertEquals("V2 Pro (V)", ((Spinner) activity.findViewById(R.id.model_spinner)).getItemAtPosition(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_device_section).getVisibility());
        EditText name = activity.findViewById(R.id.device_name_input);
        View save = activity.findViewById(R.id.save_config_button);

        // Validation runs in order: an empty name sets an error on the field first, and the button
        // stays enabled so the user can retry.
        save.performClick();
        TestEnv.waitFor(() -> name.getError() != null);
        assertEquals("Ingresa un nombre", name.getError().toString());
        assertTrue(save.isEnabled());
        // With a name but no model the failure becomes a toast instead of a field error.
        name.setText("Caja 1");
        save.performClick();
        TestEnv.waitFor(() -> "Selecciona un modelo".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(save.isEnabled());
        // Position 7 selects K2, and the header label follows the spinner.
        select(activity, R.id.model_spinner, 7);
        assertEquals("Modelo: K2", text(activity, R.id.device_model));
        save.performClick();

        // A successful create finishes the screen, and the last backend request is the POST
        // answered with 201.
        TestEnv.waitFor(activity::isFinishing);
        assertEquals("Dispositivo creado exitosamente", ShadowToast.getTextOfLatestToast());
        assertEquals("POST /api/devices 201", backend.requests().get(backend.requests().size() - 1));

        // A second new device in the same session is refused. The button is disabled while the
        // attempt runs and enabled again after it, the screen stays open, and the request count
        // below shows that no second POST reached the backend.
        ConfigurationActivity second = create();
        ((EditText) second.findViewById(R.id.device_name_input)).setText("Caja 2");
        select(second, R.id.model_spinner, 1);
        View saveSecond = second.findViewById(R.id.save_config_button);
        saveSecond.performClick();
        assertFalse(saveSecond.isEnabled());
        TestEnv.waitFor(saveSecond::isEnabled);
        assertEquals("Solo se permite 1 dispositivo por sesión/app. Edita el existente.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
        assertEquals(1, backend.requests().stream().filter(r -> r.startsWith("POST /api/devices")).count());
    }

    @Test
    public void editSavesSizeConnectionKeyboardAndWidthAndShowsColumns() {
        // K2 at the default 100% shows 48 columns before anything is touched.
        ConfigurationActivity activity = edit();
        assertEquals(View.GONE, activity.findViewById(R.id.new_device_section).getVisibility());
        assertEquals("Modelo: K2", text(activity, R.id.device_model));
        assertEquals("Ancho efectivo: 48 columnas", text(activity, R.id.print_width_columns));

        // Size position 1 is 57mm, which gives 32 columns at 100%. At 90%, 32 × 0.9 = 28.8, which
        // the screen shows as 29.
        select(activity, R.id.printer_size_spinner, 1);
        assertEquals("Ancho efectivo: 32 columnas", text(activity, R.id.print_width_columns));
        click(activity, R.id.width_decrease_button, 10);
        assertEquals("90%", text(activity, R.id.print_width_value));
        assertEquals("Ancho efectivo: 29 columnas", text(activity, R.id.print_width_columns));
        // Connection position 3 is saved as "WiFi", and keyboard position 1 as "numeric".
        select(activity, R.id.connection_type_spinner, 3);
        select(activity, R.id.keyboard_type_spinner, 1);
        activity.findViewById(R.id.save_config_button).performClick();

        // These checks run right after the click with no waitFor, so in edit mode saving the
        // preferences and finishing complete within the click.
        assertTrue(activity.isFinishing());
        assertEquals("Configuración guardada", ShadowToast.getTextOfLatestToast());
        assertEquals("7", prefs.getDeviceId());
        assertEquals("57mm", prefs.getPrinterSize());
        assertEquals(90, prefs.getPrintWidthPercent());
        assertEquals("WiFi", prefs.getConnectionType());
        assertEquals("numeric", prefs.getBrowserKeyboardType());

        // Reopened, the screen shows what was saved; the width stops at 150%
        ConfigurationActivity again = edit();
        // The new screen reads the saved values back into its spinners. 57mm at the capped 150%
        // gives 32 × 1.5 = 48 columns.
        assertEquals("57mm", ((Spinner) again.findViewById(R.id.printer_size_spinner)).getSelectedItem());
        assertEquals("WiFi", ((Spinner) again.findViewById(R.id.connection_type_spinner)).getSelectedItem());
        assertEquals(1, ((Spinner) again.findViewById(R.id.keyboard_type_spinner)).getSelectedItemPosition());
        click(again, R.id.width_increase_button, 70);
        assertEquals("150%", text(again, R.id.print_width_value));
        assertEquals("Ancho efectivo: 48 columnas", text(again, R.id.print_width_columns));
    }

    @Test
    public void kioskResetButtonShowsOnlyWithFlagAndClearsIt() {
        // With the kiosk flag at its default the reset button is hidden. The flag is set before
        // the second edit() because visibility is decided when the screen is built.
        assertEquals(View.GONE, edit().findViewById(R.id.reset_kiosk_button).getVisibility());
        prefs.setKioskChannelDisabled(true);
        ConfigurationActivity activity = edit();
        View reset = activity.findViewById(R.id.reset_kiosk_button);
        assertEquals(View.VISIBLE, reset.getVisibility());

        // One click clears the flag, hides the button and shows the toast at once. The backend
        // error log with code SUNMI_KIOSK_RESET_ENABLED arrives later, so it is awaited.
        reset.performClick();
        assertFalse(prefs.isKioskChannelDisabled());
        assertEquals(View.GONE, reset.getVisibility());
        assertEquals("Canal kiosko rehabilitado", ShadowToast.getTextOfLatestToast());
        TestEnv.waitFor(() -> backend.errorLogs().stream()
                .anyMatch(log -> "SUNMI_KIOSK_RESET_ENABLED".equals(log.get("error_code").getAsString())));
    }

    /** Opens the URLs dialog; gives internet input, local input, internet radio, local radio. */
    private static List<View> openUrlDialog(ConfigurationActivity activity) {
        activity.findViewById(R.id.edit_browser_url_button).performClick();
        List<View> fields = new ArrayList<>();
        // The latest dialog's decor view is searched, so this must run right after the button
        // opens the dialog.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        return fields;
    }

    /**
     * Walks the tree depth-first in child order and keeps each EditText or RadioButton it meets.
     * Any other view that is not a ViewGroup is skipped, so the list order is the layout order.
     */
    private static void collect(View view, List<View> out) {
        if (view instanceof EditText || view instanceof RadioButton) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Presses the dialog's positive button, then gives waitFor one pass before the caller reads
     * preferences.
     */
    private static void saveUrlDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> true);
    }

    @Test
    public void browserUrlDialogStoresUrlsAndOpensBrowserWithChosenOne() {
        ConfigurationActivity activity = edit();
        List<View> fields = openUrlDialog(activity);
        ((EditText) fields.get(0)).setText("shop.test/totem");
        ((EditText) fields.get(1)).setText("10.0.0.5:8080");
        ((RadioButton) fields.get(3)).setChecked(true);
        saveUrlDialog();

        assertEquals("http://shop.test/totem", prefs.getBrowserUrlInternet());
        assertEquals("http://10.0.0.5:8080", prefs.getBrowserUrlLocal());
        assertEquals("local", prefs.getActiveBrowserUrlType());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://10.0.0.5:8080", browser.getStringExtra("browser_url"));

        // Only the internet URL edited: it becomes the active one
        fields = openUrlDialog(activity);
        // The reopened dialog preselects the radio of the saved active type.
        assertTrue(((RadioButton) fields.get(3)).isChecked());
        ((EditText) fields.get(0)).setText("https://shop.test/nuevo");
        saveUrlDialog();
        assertEquals("internet", prefs.getActiveBrowserUrlType());
        assertEquals("https://shop.test/nuevo", prefs.getBrowserUrl());
        assertEquals("https://shop.test/nuevo", shadowOf(activity).getNextStartedActivity().getStringExtra("browser_url"));
    }

    @Test
    public void browserUrlDialogWithoutUrlForChosenTypeSavesNothing() {
        ConfigurationActivity activity = edit();
        List<View> fields = openUrlDialog(activity);
        ((RadioButton) fields.get(3)).setChecked(true);
        saveUrlDialog();

        // The save is refused: the local URL stays empty, the active type stays at "internet", and
        // no browser is started.
        assertEquals("Debes ingresar la URL local para activarla", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getBrowserUrlLocal());
        assertEquals("internet", prefs.getActiveBrowserUrlType());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
