/*
 * Keeps local copies of the session user, the API's device list and print jobs, converting between
 * API models and Room entities in both directions. Because all work shares one queue, a later call
 * sees what an earlier call did: a getCachedDevices issued after syncDevicesFromApi reads the new
 * list. Print jobs start as pending and unsynced. Later calls, keyed by local id, mark them
 * synced, give them a new status or mark them failed.
 */
package com.sunmi.printer.database;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import com.sunmi.printer.database.entities.DeviceEntity;
import com.sunmi.printer.database.entities.PrintJobEntity;
import com.sunmi.printer.database.entities.UserEntity;
import com.sunmi.printer.models.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide access to the local SQLite (Room) data. Every operation runs on one background
 * executor, in call order, never on the main thread; callbacks are called from that executor.
 */
public class DatabaseRepository {
    private static final String TAG = "DatabaseRepository";
    /**
     * Name of the database file; changing it opens a different, empty database.
     */
    private static final String DATABASE_NAME = "sunmi_printer_db";

    /**
     * Created once by getInstance and kept in a static for the life of the process.
     */
    private static DatabaseRepository instance;

    private final AppDatabase database;
    /**
     * This one worker thread is what runs the operations one at a time; a pool would let them
     * overlap and reorder.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface DevicesCallback {
        void onResult(List<Device> devices);
    }

    public interface PrintJobIdCallback {
        /**
         * localJobId is the row id Room assigned. It is the key that markPrintJobSynced,
         * updatePrintJobStatus and markPrintJobFailed take.
         */
        void onResult(long localJobId);
    }

    public interface PrintJobsCallback {
        void onResult(List<PrintJobEntity> printJobs);
    }

    private DatabaseRepository(Context context) {
        // Uses the application context so the singleton does not hold on to the Activity that
        // first asked for it.
        database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                .build();
    }

    public static synchronized DatabaseRepository getInstance(Context context) {
        // The first caller's context builds the repository; contexts passed in later calls are
        // ignored.
        if (instance == null) {
            instance = new DatabaseRepository(context);
        }
        return instance;
    }

    /**
     * Replaces any row with the same user id.
     */
    public void saveUser(String userId, String email, String username, String subscription,
                         String subscriptionExpiry, boolean isActive, boolean isSuperAdmin) {
        runAsync("saveUser", () -> {
            // The arguments are captured and copied into the entity when the task runs on the
            // executor, not at call time.
            UserEntity user = new UserEntity();
            user.setUserId(userId);
            user.setUserEmail(email);
            user.setUsername(username);
            user.setSubscription(subscription);
            user.setSubscriptionExpiry(subscriptionExpiry);
            user.setActive(isActive);
            user.setSuperAdmin(isSuperAdmin);
            database.userDao().insertUser(user);
        });
    }

    public void clearAll() {
        // Inside one transaction the three tables are emptied together; if one delete throws, none
        // of them stays cleared.
        runAsync("clearAll", () -> database.runInTransaction(() -> {
            database.userDao().deleteAll();
            database.deviceDao().deleteAll();
            database.printJobDao().deleteAll();
        }));
    }

    /**
     * The cached devices become exactly the API's list; one transaction, so a failed insert keeps
     * the previous cache.
     */
    public void syncDevicesFromApi(List<Device> devices) {
        runAsync("syncDevicesFromApi", () -> {
            // The list is read when the task runs, not when this method is called. A null list
            // throws there, is logged, and leaves the cache as it was. An empty list empties the
            // cache.
            List<DeviceEntity> entities = new ArrayList<>();
            for (Device device : devices) {
                DeviceEntity entity = new DeviceEntity();
                entity.setId(device.getId());
                entity.setName(device.getName());
                entity.setModel(device.getModel());
                entity.setPrinterSize(device.getPrinterSize());
                entity.setStatus(device.getStatus());
                entities.add(entity);
            }
            database.runInTransaction(() -> {
                database.deviceDao().deleteAll();
                database.deviceDao().insertAll(entities);
            });
        });
    }

    /**
     * An empty cache gives an empty list.
     */
    public void getCachedDevices(DevicesCallback callback) {
        runAsync("getCachedDevices", () -> {
            List<Device> devices = new ArrayList<>();
            for (DeviceEntity entity : database.deviceDao().getAllDevices()) {
                Device device = new Device();
                device.setId(entity.getId());
                device.setName(entity.getName());
                device.setModel(entity.getModel());
                device.setPrinterSize(entity.getPrinterSize());
                device.setStatus(entity.getStatus());
                devices.add(device);
            }
            // Runs on the executor thread, so a callback that updates views has to move to the
            // main thread itself.
            callback.onResult(devices);
        });
    }

    /**
     * Stores a pending, unsynced job and gives its local row id.
     */
    public void createPrintJob(String userId, String deviceId, String content, PrintJobIdCallback callback) {
        runAsync("createPrintJob", () -> {
            // One timestamp for both fields, so a new job has createdAt equal to updatedAt.
            long now = System.currentTimeMillis();
            PrintJobEntity job = new PrintJobEntity();
            job.setUserId(userId);
            job.setDeviceId(deviceId);
            job.setContent(content);
            // serverId stays null and both flags stay false until later updates.
            job.setStatus("pending");
            job.setCreatedAt(now);
            job.setUpdatedAt(now);
            // The entity's id is left at 0, so the insert returns the id Room generated.
            long localJobId = database.printJobDao().insertPrintJob(job);
            callback.onResult(localJobId);
        });
    }

    public void markPrintJobSynced(long localJobId, String serverId) {
        runAsync("markPrintJobSynced", () -> database.printJobDao().markAsSynced(localJobId, serverId));
    }

    public void updatePrintJobStatus(long localJobId, String status) {
        runAsync("updatePrintJobStatus",
                () -> database.printJobDao().updateStatus(localJobId, status, System.currentTimeMillis()));
    }

    public void markPrintJobFailed(long localJobId, String errorMessage) {
        runAsync("markPrintJobFailed", () -> database.printJobDao().markAsFailed(localJobId, errorMessage));
    }

    public void getUnsyncedPrintJobs(PrintJobsCallback callback) {
        // The DAO's entity list goes to the callback unchanged, on the executor thread.
        runAsync("getUnsyncedPrintJobs", () -> callback.onResult(database.printJobDao().getUnsyncedPrintJobs()));
    }

    /**
     * An exception (database or callback) is only logged, so it never ends the executor's thread;
     * a failed operation does not call its callback.
     */
    private void runAsync(String operation, Runnable work) {
        executor.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // The operation name tells the failing call apart in the log.
                Log.e(TAG, "Error en " + operation, e);
            }
        });
    }
}
