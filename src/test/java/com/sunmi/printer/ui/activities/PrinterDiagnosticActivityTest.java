/*
 * Drives the diagnostic screen under Robolectric against PrinterStandIn. TestEnv.setUp runs before
 * each test. The test builds the activity and waits until the connection label reads connected,
 * then checks the state, paper, model, version, serial and last-result labels. Next it changes the
 * printer state, clicks refresh and expects the new state while the paper width stays the same.
 * Last it clicks self-check and expects exactly one self-check line on the paper.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.sunmi.peripheral.printer.PrinterStandIn;
import com.sunmi.printer.R;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterDiagnosticActivityTest {

    @Before
    public void setUp() {
        TestEnv.setUp();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(PrinterDiagnosticActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPrinterDataOnceConnectedRefreshesAndSelfChecks() {
        PrinterDiagnosticActivity activity = Robolectric.buildActivity(PrinterDiagnosticActivity.class).setup().get();
        // Waiting on this label makes every data assertion below run only after the screen shows
        // the connection.
        TestEnv.waitFor(() -> text(activity, R.id.tv_connection).equals("Conectado ✅"));
        assertEquals("Estado: 1 (Normal)", text(activity, R.id.tv_state));
        assertEquals("Papel: 1 (58mm)", text(activity, R.id.tv_paper));
        assertEquals("Modelo: PrinterStandIn", text(activity, R.id.tv_model));
        assertEquals("Versión: 1.0", text(activity, R.id.tv_version));
        assertEquals("Serial impresora: STANDIN0001", text(activity, R.id.tv_serial));
        assertEquals("Última lectura: OK", text(activity, R.id.tv_last_result));

        // Out of paper: state 4 as SunmiPrinterManager reads it; the paper width stays
        PrinterStandIn.setPrinterState(4);
        // There is no wait after this click, so the labels must be updated before performClick
        // returns.
        activity.findViewById(R.id.btn_refresh_status).performClick();
        assertEquals("Estado: 4 (Sin papel)", text(activity, R.id.tv_state));
        assertEquals("Papel: 1 (58mm)", text(activity, R.id.tv_paper));

        activity.findViewById(R.id.btn_self_check).performClick();
        assertEquals("Self-check run: OK", text(activity, R.id.tv_last_result));
        // Comparing with a one-element list means the self-check is the only output at this point,
        // so connecting and refreshing must print nothing.
        assertEquals(List.of("[SELF CHECK]"), PrinterStandIn.paper());
    }
}
