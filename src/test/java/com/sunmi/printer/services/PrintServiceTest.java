/*
 * Exercises PrintService under Robolectric against the BackendStub that TestEnv.setUp resets
 * before each test. Each test checks what lands on the paper that PrinterStandIn records, what the
 * backend received and what the print_jobs table holds. Every service call answers through a
 * callback on another thread. The helpers direct, job and status therefore store the first answer
 * in an AtomicReference, render it as a string and spin TestEnv.waitFor until it arrives. rows()
 * reads the table only after the local print has cut the paper and earlier database writes have
 * finished.
 */
package com.sunmi.printer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.sunmi.peripheral.printer.PrinterStandIn;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.AppDatabase;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.models.PrintJob;
import com.sunmi.printer.network.RetrofitClient;
import com.sunmi.printer.testing.TestEnv;
import com.sunmi.printer.utils.Base64PrintHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    /**
     * Returned by TestEnv.setUp and emptied there, so printJobs().get(0) is the first job the
     * current test sent.
     */
    private BackendStub backend;
    private PrintService service;

    @Before
    public void setUp() {
        backend = TestEnv.setUp();
        service = new PrintService(TestEnv.context());
    }

    /**
     * Wraps a call that takes a DirectPrintCallback: success becomes "ok" and failure "error: "
     * plus the message. It blocks, idling the main looper, until one answer is set; if ten seconds
     * pass first, the assertion in waitFor fails.
     */
    private static String direct(Consumer<PrintService.DirectPrintCallback> call) {
        AtomicReference<String> result = new AtomicReference<>();
        call.accept(new PrintService.DirectPrintCallback() {
            @Override public void onSuccess() { result.set("ok"); }
            @Override public void onError(String error) { result.set("error: " + error); }
        });
        TestEnv.waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Same pattern for a PrintCallback; success joins job id and status with a space, so a job the
     * backend numbered 12 and queued reads "12 queued".
     */
    private static String job(Consumer<PrintService.PrintCallback> call) {
        AtomicReference<String> result = new AtomicReference<>();
        call.accept(new PrintService.PrintCallback() {
            @Override public void onSuccess(String jobId, String status) { result.set(jobId + " " + status); }
            @Override public void onError(String error) { result.set("error: " + error); }
        });
        TestEnv.waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Builds its own PrintService, so the status is read through a fresh instance rather than the
     * test's field; a failure comes back as "error: " plus the service's message.
     */
    private static String status(String jobId) {
        AtomicReference<String> result = new AtomicReference<>();
        new PrintService(TestEnv.context()).getPrintStatus(jobId, new PrintService.StatusCallback() {
            @Override public void onSuccess(String status) { result.set(status); }
            @Override public void onError(String error) { result.set("error: " + error); }
        });
        TestEnv.waitFor(() -> result.get() != null);
        return result.get();
    }

    /** The print_jobs rows as "content/server_id/status/is_synced", once the local print is done. */
    private static String rows() {
        // Local printing finishes with a cut, so waiting for it first means the query runs after
        // the print side of the job is over.
        TestEnv.waitFor(() -> PrinterStandIn.paper().contains("[CUT]"));
        DatabaseRepository repository = DatabaseRepository.getInstance(TestEnv.context());
        boolean[] done = {false};
        // The repository's one executor answers this once the writes queued before it are done
        repository.getCachedDevices(devices -> done[0] = true);
        TestEnv.waitFor(() -> done[0]);
        // The repository (a singleton) keeps the database of the first test of the run
        AppDatabase database = ReflectionHelpers.getField(repository, "database");
        StringBuilder out = new StringBuilder();
        try (Cursor c = database.getOpenHelper().getReadableDatabase()
                .query("SELECT content, server_id, status, is_synced FROM print_jobs")) {
            // Each row becomes content/server_id/status/is_synced. A null server_id is appended as
            // the text null and is_synced reads as 0 or 1, giving for example "Sin
            // red/null/pending/0;".
            while (c.moveToNext()) {
                out.append(c.getString(0)).append('/').append(c.getString(1)).append('/')
                        .append(c.getString(2)).append('/').append(c.getInt(3)).append(';');
            }
        }
        return out.toString();
    }

    /**
     * True when any message logged under the PrintService tag so far starts with the given prefix;
     * ShadowLog collects the Log calls made during the test.
     */
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("PrintService").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void printDirectlyPrintsTheBase64TicketFormattedToThePaper() {
        // 57mm paper gives 32 columns: "Cafe  1.50" is stretched to Cafe, 24 spaces and 1.50, as
        // wide as the 32-dash rule.
        PreferencesManager.getInstance(TestEnv.context()).setPrinterSize("57mm");
        assertEquals("ok", direct(cb -> service.printDirectly(Base64PrintHelper.encode("Cafe  1.50\n----"), cb)));
        List<String> paper = PrinterStandIn.paper();
        assertEquals("SUNMI PRINTER", paper.get(0));
        assertTrue(paper.toString(), paper.contains("Cafe                        1.50\n" + "-".repeat(32)));
        assertEquals("[CUT]", paper.get(paper.size() - 1));
    }

    @Test
    public void printReceiptPrintsRowsAndTotal() {
        // Only one quantity is given for two items: Cafe gets 2 (2 × $1.50 = $3.00) and Pan is
        // printed with 1. The total line shows the 3.75 argument.
        assertEquals("ok", direct(cb -> service.printReceipt(new String[]{"Cafe", "Pan"},
                new int[]{2}, new double[]{1.5, 0.75}, 3.75, cb)));
        List<String> paper = PrinterStandIn.paper();
        assertTrue(paper.toString(), paper.containsAll(Arrays.asList("Producto | Cant | Precio | Subtotal",
                "Cafe | 2 | $1.50 | $3.00", "Pan | 1 | $0.75 | $0.75", "TOTAL: $3.75")));
    }

    @Test
    public void qrCodeAndBitmapAreFedAndCut() {
        assertEquals("ok", direct(cb -> service.printQRCode("https://shop.test/t/1", cb)));
        assertEquals("ok", direct(cb -> service.printBitmap(Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888), cb)));
        // The 500×100 bitmap comes out 384 wide with its height scaled by the same ratio: 100 ×
        // 384 / 500 = 76.8, printed as 77. The QR print is followed by one cut and the bitmap
        // print by two.
        assertEquals(Arrays.asList("[QR https://shop.test/t/1]", "[CUT]", "[BITMAP 384x77]", "[CUT]", "[CUT]"),
                PrinterStandIn.paper());
    }

    @Test
    public void printLogoPrintsTheImageFromItsUrlAndNothingWhenItCannotBeLoaded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A loopback HTTP server on a free port (port 0) serves a 60×30 PNG, and only at
        // /logo.png.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            assertEquals("ok", direct(cb -> service.printLogo(base + "/logo.png", cb)));
            // No context matches /missing.png, so the server answers 404; printLogo still reports
            // ok and prints nothing.
            assertEquals("ok", direct(cb -> service.printLogo(base + "/missing.png", cb)));
        } finally {
            http.stop(0);
        }
        // Only the loaded logo reached the paper, at its own 60×30 size, and no cut follows it.
        assertEquals(Arrays.asList("[BITMAP 60x30]"), PrinterStandIn.paper());
    }

    @Test
    public void sendPrintJobSavesSendsBase64MarksSyncedAndPrints() {
        // The user is registered in the backend and logged in through AuthService before the job
        // is sent.
        TestEnv.login("ana@test.com", "secret1");
        String answer = job(cb -> service.sendPrintJob(new PrintJob("7", "Hola  2.00"), cb));

        // The backend assigns the job id; the callback answer and the stored row's server_id must
        // both match it, and the row must be marked synced.
        JsonObject sent = backend.printJobs().get(0);
        assertEquals(sent.get("id").getAsString() + " queued", answer);
        assertEquals("7", sent.get("device_id").getAsString());
        assertEquals(Base64PrintHelper.encode("Hola  2.00"), sent.get("print_content").getAsString());
        assertEquals("Hola  2.00/" + sent.get("id").getAsString() + "/queued/1;", rows());
        // With preferences cleared, the line spans 48 columns: Hola, 40 spaces, 2.00.
        assertTrue(PrinterStandIn.paper().contains("Hola" + " ".repeat(40) + "2.00"));
    }

    @Test
    public void networkFailureStillPrintsAndLeavesTheJobForSyncPendingJobs() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a loopback port with nothing
        // listening. Every backend call then fails to connect until the next setUp restores the
        // base URL.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        RetrofitClient.setDynamicBaseUrl("http://127.0.0.1:" + closedPort + "/api/");

        assertTrue(job(cb -> service.sendPrintJob(new PrintJob("7", "Sin red"), cb)).startsWith("error: "));
        // The failed upload leaves the row pending with no server id and is_synced 0, yet the
        // ticket is still printed locally.
        assertEquals("Sin red/null/pending/0;", rows());
        assertTrue(PrinterStandIn.paper().contains("Sin red"));

        // syncPendingJobs picks up that row; the base URL still points at the closed port, so only
        // its log lines are checked.
        service.syncPendingJobs();
        TestEnv.waitFor(() -> logged("Syncing pending job ID: "));
        assertTrue(logged("Sincronizando 1 trabajos pendientes al backend"));
    }

    @Test
    public void testPrintIsSentPrintedAndItsStatusRead() {
        TestEnv.login("ana@test.com", "secret1");
        String answer = job(cb -> service.sendTestPrint("7", "Prueba", cb));

        JsonObject sent = backend.printJobs().get(0);
        String id = sent.get("id").getAsString();
        assertEquals(id + " queued", answer);
        assertEquals(Base64PrintHelper.encode("Prueba"), sent.get("print_content").getAsString());
        // Unlike sendPrintJob, a test print leaves its row pending with no server id even though
        // the backend received the job.
        assertEquals("Prueba/null/pending/0;", rows());
        assertTrue(PrinterStandIn.paper().contains("Prueba"));

        assertEquals("queued", status(id));
        // An id the backend does not know yields the service's generic failure message.
        assertEquals("error: Failed to get print status", status("999"));
    }

    @Test
    public void monitoringPublishesThePrinterStateUntilStopped() {
        LiveData<Integer> live = service.getPrinterStatusLive();
        PrinterStandIn.setPrinterState(3);
        // startPrinterMonitoring reads the state set just before it, so the LiveData first turns
        // 3.
        service.startPrinterMonitoring();
        TestEnv.waitFor(() -> Integer.valueOf(3).equals(live.getValue()));

        PrinterStandIn.setPrinterState(4);
        // Advancing the main looper two seconds lets a further status read run and publish the new
        // state 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestEnv.waitFor(() -> Integer.valueOf(4).equals(live.getValue()));

        service.stopPrinterMonitoring();
        PrinterStandIn.setPrinterState(1);
        // After stopping, four seconds of looper time pass with state 1 set, which a continuing
        // poll would pick up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Queued behind any status query on the printer's executor
        direct(cb -> service.printQRCode("fin", cb));
        // Still 4: no status read after the stop reached the LiveData.
        assertEquals(Integer.valueOf(4), live.getValue());
    }
}
