/*
 * Declares Room queries on the print_jobs table for local job storage, status tracking and server
 * sync. A job is first inserted locally. markAsSynced then sets is_synced and records the
 * server_id, which removes the job from getUnsyncedPrintJobs and makes it findable through
 * getPrintJobByServerId.
 */
package com.sunmi.printer.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sunmi.printer.database.entities.PrintJobEntity;

import java.util.List;

/**
 * DAO para operações com trabalhos de impressão
 */
@Dao
public interface PrintJobDao {
    
    /**
     * Returns the row id Room reports for the inserted row. Under REPLACE, any conflicting row is
     * deleted before the new one is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertPrintJob(PrintJobEntity printJob);
    
    @Insert
    void insertAll(List<PrintJobEntity> printJobs);
    
    @Update
    void updatePrintJob(PrintJobEntity printJob);
    
    @Delete
    void deletePrintJob(PrintJobEntity printJob);
    
    @Query("DELETE FROM print_jobs WHERE id = :id")
    void deleteById(long id);
    
    @Query("SELECT * FROM print_jobs WHERE id = :id")
    PrintJobEntity getPrintJobById(long id);
    
    @Query("SELECT * FROM print_jobs WHERE server_id = :serverId")
    PrintJobEntity getPrintJobByServerId(String serverId);
    
    /**
     * Rows are sorted by created_at, with the highest value first.
     */
    @Query("SELECT * FROM print_jobs ORDER BY created_at DESC")
    List<PrintJobEntity> getAllPrintJobs();
    
    @Query("SELECT * FROM print_jobs WHERE status = :status")
    List<PrintJobEntity> getPrintJobsByStatus(String status);
    
    @Query("SELECT * FROM print_jobs WHERE device_id = :deviceId")
    List<PrintJobEntity> getPrintJobsByDevice(String deviceId);
    
    @Query("SELECT * FROM print_jobs WHERE is_synced = 0")
    List<PrintJobEntity> getUnsyncedPrintJobs();
    
    @Query("SELECT COUNT(*) FROM print_jobs")
    int getTotalCount();
    
    @Query("SELECT COUNT(*) FROM print_jobs WHERE status = :status")
    int getCountByStatus(String status);
    
    /**
     * The comparison is strict, so a job whose created_at equals timestamp is not counted.
     */
    @Query("SELECT COUNT(*) FROM print_jobs WHERE created_at > :timestamp")
    int getCountSince(long timestamp);
    
    @Query("DELETE FROM print_jobs")
    void deleteAll();
    
    /**
     * updated_at is taken from the caller's timestamp and is not set automatically.
     */
    @Query("UPDATE print_jobs SET status = :status, updated_at = :timestamp WHERE id = :id")
    void updateStatus(long id, String status, long timestamp);
    
    @Query("UPDATE print_jobs SET is_synced = 1, server_id = :serverId WHERE id = :localId")
    void markAsSynced(long localId, String serverId);
    
    /**
     * Only the failure flag and message are set, and status is left unchanged, so a failed job
     * keeps whatever status it had before.
     */
    @Query("UPDATE print_jobs SET is_failed = 1, error_message = :errorMessage WHERE id = :id")
    void markAsFailed(long id, String errorMessage);
}
