/*
 * An end-to-end test of another app's print request. An intent with the print action, Base64 text
 * and a MIME type resolves to IntentPrintActivity, and the screen shows the decoded ticket already
 * fitted to the printer width. Pressing print sends that same text to PrinterStandIn once
 * SunmiPrinterManager reports a channel.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.sunmi.peripheral.printer.PrinterStandIn;
import com.sunmi.printer.R;
import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.services.SunmiPrinterManager;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class IntentPrintActivityTest {

    @Before
    public void setUp() {
        TestEnv.setUp();
    }

    @Test
    public void previewShowsDecodedTicketAndPrintNowPrintsIt() {
        PreferencesManager.getInstance(TestEnv.context()).setPrinterSize("57mm");
        // The ticket uses "\r\n", but the expected preview uses "\n", so line endings are
        // normalised to "\n" during formatting.
        String ticket = "Café  1.50\r\n----";
        // Another app starts the screen with the print action and Base64 content
        Intent intent = new Intent(AppConfig.ACTION_PRINT_TEXT)
                .setPackage(TestEnv.context().getPackageName())
                .putExtra(AppConfig.EXTRA_PRINT_CONTENT,
                        Base64.getEncoder().encodeToString(ticket.getBytes(StandardCharsets.UTF_8)))
                .putExtra(AppConfig.EXTRA_PRINT_MIME, "text/plain");
        // Resolving through the package manager checks the manifest's intent filter, not only the
        // activity. setPackage restricts the lookup to this app.
        ResolveInfo target = TestEnv.context().getPackageManager().resolveActivity(intent, 0);
        assertEquals(IntentPrintActivity.class.getName(), target.activityInfo.name);
        IntentPrintActivity activity = Robolectric.buildActivity(IntentPrintActivity.class, intent).setup().get();

        // 57mm at 100% = 32 columns: columns re-aligned, separator redrawn
        String expected = "Café" + " ".repeat(24) + "1.50\n" + "-".repeat(32);
        // The request carries no origin, so the origin line shows "N/A".
        assertEquals("MIME: text/plain\nOrigen: N/A", text(activity, R.id.received_info));
        assertEquals(expected, text(activity, R.id.preview_text));

        SunmiPrinterManager manager = SunmiPrinterManager.getInstance(activity);
        // Print is pressed only after the manager reports a channel other than "Ninguno", so the
        // job has somewhere to go.
        TestEnv.waitFor(() -> !"Ninguno".equals(manager.getActiveChannel()));
        activity.findViewById(R.id.print_now_button).performClick();
        TestEnv.waitFor(activity::isFinishing);

        // The printed paper must contain the same fitted text the preview showed, and the screen
        // finishes with a toast.
        assertTrue(PrinterStandIn.paper().toString(), PrinterStandIn.paper().contains(expected));
        assertEquals("Impresión enviada", ShadowToast.getTextOfLatestToast());
    }

    private static String text(IntentPrintActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
