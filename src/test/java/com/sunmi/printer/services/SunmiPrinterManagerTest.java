/*
 * Tests SunmiPrinterManager, the singleton that TestEnv.setUp rebuilds and binds for each test.
 * Status broadcasts from the printer service update its status LiveData. Print calls fail with a
 * message when no printer is bound or the printer reports no paper. setUp waits until the status
 * read on connecting has published 1 before any test sends a broadcast, and await() turns a
 * PrintCallback into "ok" or the raw error text.
 */
package com.sunmi.printer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.sunmi.peripheral.printer.PrinterStandIn;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterManagerTest {
    private SunmiPrinterManager manager;

    @Before
    public void setUp() {
        TestEnv.setUp();
        manager = SunmiPrinterManager.getInstance(TestEnv.context());
        // The status read on connecting comes first, so it cannot follow a broadcast
        TestEnv.waitFor(() -> Integer.valueOf(1).equals(manager.getPrinterStatus().getValue()));
    }

    private static String await(Consumer<PrinterRepository.PrintCallback> call) {
        AtomicReference<String> result = new AtomicReference<>();
        call.accept(new PrinterRepository.PrintCallback() {
            @Override public void onSuccess() { result.set("ok"); }
            // The error text is kept without a prefix, so tests compare the manager's message
            // exactly.
            @Override public void onError(String error) { result.set(error); }
        });
        TestEnv.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void printerBroadcastsSetTheStatus() {
        // Each action is sent as com.sunmi.extprinterservice.<name>_ACTION. OUT_OF_PAPER and
        // LESS_OF_PAPER both map to 4, NORMAL to 1, COVER_OPEN to 6, HOT to 5 and OFLLINE to -1.
        String[] actions = {"OUT_OF_PAPER", "NORMAL", "COVER_OPEN", "HOT", "OFLLINE", "LESS_OF_PAPER"};
        int[] statuses = {4, 1, 6, 5, -1, 4};
        for (int i = 0; i < actions.length; i++) {
            TestEnv.context().sendBroadcast(new Intent("com.sunmi.extprinterservice." + actions[i] + "_ACTION"));
            int expected = statuses[i];
            // Consecutive expected values differ (1 before the first 4, then 4, 1, 6, 5, -1, 4),
            // so each wait can pass only once its own broadcast has been handled.
            TestEnv.waitFor(() -> Integer.valueOf(expected).equals(manager.getPrinterStatus().getValue()));
        }
    }

    @Test
    public void everyPrintCallAnswersNoPrinterWhenNoneIsConnected() {
        // After unbinding, all eight print calls answer with the same message and nothing reaches
        // the paper.
        manager.unbindPrinter();
        String none = "No hay impresora conectada";
        assertEquals(none, await(cb -> manager.printText("hola", cb)));
        assertEquals(none, await(cb -> manager.printBase64Content("aG9sYQ==", cb)));
        assertEquals(none, await(cb -> manager.printFormattedTicket("hola", "80mm", cb)));
        assertEquals(none, await(cb -> manager.printReceipt(new String[]{"Cafe"}, null, null, 1, cb)));
        assertEquals(none, await(cb -> manager.printBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), cb)));
        assertEquals(none, await(cb -> manager.printQRCode("qr", 8, 1, cb)));
        assertEquals(none, await(cb -> manager.printBarCode("123", 8, 80, 2, 2, cb)));
        assertEquals(none, await(cb -> manager.printColumnsText(new String[]{"a"}, new int[]{8}, new int[]{0}, cb)));
        assertTrue(PrinterStandIn.paper().isEmpty());
    }

    @Test
    public void ticketWithoutPaperFailsWithThePrinterMessage() {
        PrinterStandIn.setPrinterState(SunmiPrinterManager.STATUS_NO_PAPER);
        // The message carries the printer state number, 4 here, and the ticket is not printed.
        assertEquals("Impresora sin papel (estado 4)", await(cb -> manager.printFormattedTicket("hola", "80mm", cb)));
        assertTrue(PrinterStandIn.paper().isEmpty());
    }

    @Test
    public void textWithoutPaperFailsWithThePrinterMessageAndSendsNothing() {
        PrinterStandIn.setPrinterState(SunmiPrinterManager.STATUS_NO_PAPER);
        assertEquals("Impresora sin papel (estado 4)", await(cb -> manager.printText("hola", cb)));
        assertTrue(PrinterStandIn.paper().isEmpty());
    }
}
