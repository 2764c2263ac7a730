/*
 * Checks that pressing the print button on the test-print screen prints one ticket through
 * PrinterStandIn and reports completion. After the click, the test waits for the status label's
 * completion text. It then inspects the printed text and checks that the button is enabled
 * afterwards.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class TestPrintActivityTest {

    @Before
    public void setUp() {
        TestEnv.setUp();
    }

    @Test
    public void printButtonPrintsTheTestTextAndShowsCompletion() {
        TestPrintActivity activity = Robolectric.buildActivity(TestPrintActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.print_status);
        activity.findViewById(R.id.print_button).performClick();
        // The status text is the completion signal, so the checks on the paper below run only
        // after it appears.
        TestEnv.waitFor(() -> status.getText().toString().equals("Impresión local completada"));

        List<String> paper = PrinterStandIn.paper();
        // Exactly one entry means the whole ticket, from header to closing text, arrives as a
        // single string.
        assertEquals(1, paper.size());
        // The printed entry is passed as the assertion message, so a failure shows what was
        // actually printed.
        assertTrue(paper.get(0), paper.get(0).contains("IMPRESORA SUNMI - PRUEBA"));
        assertTrue(paper.get(0), paper.get(0).endsWith("Esta es una impresión de prueba\ndel plugin de Sunmi"));
        assertTrue(activity.findViewById(R.id.print_button).isEnabled());
    }
}
