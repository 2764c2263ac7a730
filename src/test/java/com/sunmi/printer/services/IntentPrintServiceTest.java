package com.sunmi.printer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;

import com.sunmi.peripheral.printer.PrinterStandIn;
import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.database.entities.PrintJobEntity;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

@RunWith(RobolectricTestRunner.class)
public class IntentPrintServiceTest {

    @Before
    public void setUp() {
        // Also starts the printer manager as the app does, so the intent finds it connected
        TestEnv.setUp();
    }

    /** Starts the service as another app does: the print action aimed at this package. */
    private static IntentPrintService start(String content, String mime) {
        Intent intent = new Intent(AppConfig.ACTION_PRINT_TEXT)
                .setPackage(TestEnv.context().getPackageName())
                .putExtra(AppConfig.EXTRA_PRINT_CONTENT, content)
                .putExtra(AppConfig.EXTRA_PRINT_MIME, mime);
        assertEquals(IntentPrintService.class.getName(),
                TestEnv.context().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return Robolectric.buildService(IntentPrintService.class, intent).create().startCommand(0, 1).get();
    }

    private static List<String> printedTicket() {
        TestEnv.waitFor(() -> PrinterStandIn.paper().contains("[CUT]"));
        return PrinterStandIn.paper();
    }

    private static List<PrintJobEntity> savedJobs() {
        AtomicReference<List<PrintJobEntity>> jobs = new AtomicReference<>();
        DatabaseRepository.getInstance(TestEnv.context()).getUnsyncedPrintJobs(jobs::set);
        TestEnv.waitFor(() -> jobs.get() != null);
        return jobs.get();
    }

    @Test
    public void base64TicketIsFormattedToPaperPrintedAsTicketAndSaved() {
        PreferencesManager.getInstance(TestEnv.context()).setPrinterSize("57mm");
        String ticket = "Café  1.50\r\n----";
        start(Base64.getEncoder().encodeToString(ticket.getBytes(StandardCharsets.UTF_8)), "text/plain");

        // 57mm at 100% = 32 columns
        String body = "Café" + " ".repeat(24) + "1.50\n" + "-".repeat(32);
        List<String> paper = printedTicket();
        assertEquals(paper.toString(), "SUNMI PRINTER", paper.get(0));
        assertTrue(paper.toString(), paper.contains(body));
        assertTrue(paper.toString(), paper.indexOf("BUEN PROVECHO") > paper.indexOf(body));
        assertEquals("[CUT]", paper.get(paper.size() - 1));

        List<PrintJobEntity> jobs = savedJobs();
        assertEquals(1, jobs.size());
        assertEquals(body, jobs.get(0).getContent());
        assertEquals("pending", jobs.get(0).getStatus());
    }

    @Test
    public void plainTextPrintsAsSentAndEmptyContentPrintsTheDefaultBody() {
        start("HOLA MUNDO", null);
        assertTrue(printedTicket().contains("HOLA MUNDO"));

        PrinterStandIn.reset();
        start("", "text/plain");
        String body = String.join("|", printedTicket());
        assertTrue(body, body.contains("LO LOGRAMOS\n\nCOMPROBANTE DE PRUEBA\nOrigen: N/A\nMime: text/plain\nFecha: "));
        assertEquals(2, savedJobs().size());
    }

    @Test
    public void base64PngIsPrintedAsBitmap() {
        Bitmap image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        start(Base64.getEncoder().encodeToString(png.toByteArray()), "image/png");

        // Scaled to 576 px for the thermal head, then to the SDK channel's 384 px
        assertEquals("[BITMAP 384x192]", printedTicket().get(0));
        assertTrue(savedJobs().isEmpty());
    }

    @Test
    public void undecodableImagePrintsNothingAndStopsTheService() {
        IntentPrintService service = start("no es una imagen", "image/png");
        TestEnv.waitFor(() -> true);
        assertTrue(PrinterStandIn.paper().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The kiosk printer service: the print thread waits in the call named holdIn until released. */
    private static class KioskPrinter extends IWoyouService.Stub {
        final String holdIn;
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> committed = new CopyOnWriteArrayList<>();
        private final StringBuilder buffer = new StringBuilder();

        KioskPrinter(String holdIn) {
            this.holdIn = holdIn;
            attachInterface(this, IWoyouService.class.getName());
            String pkg = "com.sunmi.extprinterservice";
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(pkg + ".PrinterService").setPackage(pkg), new ComponentName(pkg, "PrinterService"), this);
        }

        private void call(String name) {
            if (name.equals(holdIn)) {
                held.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void printerInit(ICallback callback) { call("printerInit"); }
        @Override public int updatePrinterState() { return 1; }
        @Override public void enterPrinterBuffer(boolean clean) { buffer.setLength(0); }
        @Override public void printText(String text, ICallback callback) { buffer.append(text); }
        @Override public void lineWrap(int lines, ICallback callback) { }

        @Override
        public void exitPrinterBufferWithCallback(boolean commit, ICallback callback) {
            call("commit");
            committed.add(buffer.toString().trim());
        }

        /** Lets the print thread go on and waits for it to end. */
        void finish() throws InterruptedException {
            release.countDown();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("kiosk-print-thread")) thread.join(10_000);
            }
            TestEnv.waitFor(() -> true);
        }
    }

    /** Without paper the printer manager fails, so the ticket goes to the kiosk; 5 s later its watchdog fires. */
    private static ServiceConnection startOnKiosk(KioskPrinter kiosk) {
        PrinterStandIn.setPrinterState(4);
        IntentPrintService service = start("TICKET 7", "text/plain");
        TestEnv.waitFor(() -> kiosk.held.getCount() == 0);
        ServiceConnection connection = ReflectionHelpers.getField(service, "kioskConnection");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return connection;
    }

    @Test
    public void kioskTicketPrintsOnceWhenTheWatchdogOrADisconnectCutsIn() throws InterruptedException {
        // The watchdog fires during the kiosk commit, then the kiosk service dies: no local copy
        KioskPrinter committing = new KioskPrinter("commit");
        ServiceConnection connection = startOnKiosk(committing);
        committing.finish();
        connection.onServiceDisconnected(null);
        TestEnv.waitFor(() -> true);
        assertEquals(List.of("TICKET 7"), committing.committed);
        assertEquals(List.of(), PrinterStandIn.paper());

        // The watchdog fires before the commit: the local copy alone is printed
        KioskPrinter stuck = new KioskPrinter("printerInit");
        startOnKiosk(stuck);
        stuck.finish();
        assertEquals(List.of(), stuck.committed);
        assertEquals(1, Collections.frequency(PrinterStandIn.paper(), "[CUT]"));
    }
}
