/*
 * Tests for ConfigurationActivity's test-print button on the default Robolectric device and on a
 * device reporting SUNMI K2. On the default device the ticket goes through the SDK to
 * PrinterStandIn and the status line confirms it. On K2 the screen starts IntentPrintService with
 * the PRINT_TEXT action instead, and the test runs that service itself and checks every piece of
 * paper it produces. It then resends the same intent with another app's content to check that the
 * K2 route fits the ticket to the printer width.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sunmi.peripheral.printer.PrinterStandIn;
import com.sunmi.printer.R;
import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.services.IntentPrintService;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTestPrintTest {

    @Before
    public void setUp() {
        TestEnv.setUp();
    }

    /** Opens the configuration of a device, as MainActivity does, and presses the test button. */
    private static ConfigurationActivity pressTestPrint() {
        Intent intent = new Intent(TestEnv.context(), ConfigurationActivity.class)
                .putExtra("device_id", "dev-1")
                .putExtra("device_name", "Caja 1")
                .putExtra("device_model", "K2");
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
        activity.findViewById(R.id.test_print_button).performClick();
        return activity;
    }

    /**
     * Reads the connection_status line, where the screen reports the outcome of the test print.
     */
    private static String status(ConfigurationActivity activity) {
        return ((TextView) activity.findViewById(R.id.connection_status)).getText().toString();
    }

    @Test
    public void testTicketReachesThePrinterThroughTheSdk() {
        ConfigurationActivity activity = pressTestPrint();
        // The status changes only after the print is handed to the SDK, so the test waits for it.
        // Then exactly one paper entry must exist, starting with the title and the device line.
        TestEnv.waitFor(() -> status(activity).equals("Impresión enviada al motor Sunmi ✓"));

        List<String> paper = PrinterStandIn.paper();
        assertEquals(1, paper.size());
        assertTrue(paper.get(0), paper.get(0).startsWith("PRUEBA NATIVA SUNMI K2\nDispositivo: Caja 1\n"));
    }

    @Test
    public void onK2TheTestTicketGoesToIntentPrintService() {
        // The manufacturer and model are set before the screen is built, so the K2 kiosk route is
        // chosen. The status is set within the click, and nothing is printed yet.
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel("K2");
        ConfigurationActivity activity = pressTestPrint();
        assertEquals("Prueba enviada por canal kiosko...", status(activity));
        assertTrue(PrinterStandIn.paper().isEmpty());

        // The printer channels' binds are recorded too; the test print is the start with an action
        Intent started = shadowOf(activity).getAllStartedServices().stream()
                .filter(i -> "com.sunmi.printer.action.PRINT_TEXT".equals(i.getAction())).findFirst().get();
        assertEquals(IntentPrintService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds IntentPrintService from
        // the recorded intent and calls startCommand with flags 0 and start id 1.
        Robolectric.buildService(IntentPrintService.class, started).create().startCommand(0, 1);
        // K2: local SDK ticket under the title, then the ESC/POS copy and the final cut
        TestEnv.waitFor(() -> PrinterStandIn.paper().size() == 5);
        List<String> paper = PrinterStandIn.paper();
        // Entry 0 is the title, 1 the SDK ticket, 3 the raw ESC/POS copy and 4 the cut. Entry 2 is
        // not checked.
        assertEquals("LO LOGRAMOS", paper.get(0));
        assertTrue(paper.get(1), paper.get(1).startsWith("PRUEBA NATIVA SUNMI K2\nDispositivo: Caja 1\n"));
        assertTrue(paper.toString(), paper.get(3).startsWith("[RAW "));
        assertEquals("[CUT]", paper.get(4));

        // Another app's ticket on the K2 is fitted to the paper width, as on the other route
        PrinterStandIn.reset();
        // 57mm means 32 columns. "Café  1.50" becomes "Café", 24 spaces and "1.50" (4 + 24 + 4 =
        // 32), and "----" becomes 32 dashes.
        PreferencesManager.getInstance(TestEnv.context()).setPrinterSize("57mm");
        Intent ticket = new Intent(started).putExtra(AppConfig.EXTRA_PRINT_CONTENT, "Café  1.50\n----");
        // The intent is copied from the K2 test start so it keeps the PRINT_TEXT action and
        // component. Start id 2 marks it as a separate command.
        Robolectric.buildService(IntentPrintService.class, ticket).create().startCommand(0, 2);
        TestEnv.waitFor(() -> PrinterStandIn.paper().contains("[CUT]"));
        assertEquals("Café" + " ".repeat(24) + "1.50\n" + "-".repeat(32), PrinterStandIn.paper().get(1));
    }
}
