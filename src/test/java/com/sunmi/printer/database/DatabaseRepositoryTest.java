package com.sunmi.printer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.printer.database.entities.PrintJobEntity;
import com.sunmi.printer.models.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRepositoryTest {

    private DatabaseRepository repo;

    @Before
    public void setUp() {
        repo = DatabaseRepository.getInstance(RuntimeEnvironment.getApplication());
        repo.clearAll();
    }

    /** Runs op and waits for the value it hands to its callback on the repository's executor. */
    private static <T> T await(Consumer<Consumer<T>> op) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        op.accept(value -> {
            result.set(value);
            latch.countDown();
        });
        assertTrue("callback not called", latch.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private static Device device(String id, String name) {
        Device device = new Device();
        device.setId(id);
        device.setName(name);
        device.setModel("V2s");
        device.setPrinterSize("58mm");
        return device;
    }

    private List<Device> cachedDevices() throws InterruptedException {
        return DatabaseRepositoryTest.<List<Device>>await(cb -> repo.getCachedDevices(cb::accept));
    }

    private List<PrintJobEntity> unsyncedJobs() throws InterruptedException {
        return DatabaseRepositoryTest.<List<PrintJobEntity>>await(cb -> repo.getUnsyncedPrintJobs(cb::accept));
    }

    private long createJob(String content) throws InterruptedException {
        return DatabaseRepositoryTest.<Long>await(cb -> repo.createPrintJob("user-1", "dev-1", content, cb::accept));
    }

    @Test
    public void syncReplacesCachedDevicesAndReadsThemBackAsModels() throws Exception {
        repo.syncDevicesFromApi(Arrays.asList(device("a", "Caja 1"), device("b", "Caja 2")));
        repo.syncDevicesFromApi(Arrays.asList(device("c", "Cocina")));

        List<Device> cached = cachedDevices();
        assertEquals(1, cached.size());
        assertEquals("c", cached.get(0).getId());
        assertEquals("Cocina", cached.get(0).getName());
        assertEquals("V2s", cached.get(0).getModel());
        assertEquals("58mm", cached.get(0).getPrinterSize());
    }

    @Test
    public void printJobsStayUnsyncedUntilMarkedSyncedEvenWhenFailed() throws Exception {
        long synced = createJob("uno");
        long failed = createJob("dos");
        long pending = createJob("tres");
        assertTrue(synced > 0 && failed > synced && pending > failed);

        repo.markPrintJobSynced(synced, "srv-1");
        repo.markPrintJobFailed(failed, "sin papel");

        List<PrintJobEntity> unsynced = unsyncedJobs();
        assertEquals(2, unsynced.size());
        assertEquals(pending, unsynced.get(1).getId());
        PrintJobEntity failedJob = unsynced.get(0);
        assertEquals(failed, failedJob.getId());
        assertTrue(failedJob.isFailed());
        assertEquals("sin papel", failedJob.getErrorMessage());
        assertEquals("pending", failedJob.getStatus());
        assertEquals("dos", failedJob.getContent());
    }

    @Test
    public void clearAllEmptiesDevicesAndPrintJobs() throws Exception {
        repo.saveUser("user-1", "a@b.c", "a", "basic", "2030-01-01", true, false);
        repo.syncDevicesFromApi(Arrays.asList(device("a", "Caja 1")));
        createJob("uno");

        repo.clearAll();

        assertTrue(cachedDevices().isEmpty());
        assertTrue(unsyncedJobs().isEmpty());
    }
}
