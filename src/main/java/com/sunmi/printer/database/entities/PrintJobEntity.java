/*
 * Room row that follows one print job locally. It is created pending and unsynced, and can later
 * receive a server id, new statuses, or a failure flag with a message. DatabaseRepository fills it
 * at creation, and the DAO updates it by its local id.
 */
package com.sunmi.printer.database.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Trabalho de impressão guardado localmente até ser sincronizado com o servidor
 */
@Entity(tableName = "print_jobs")
public class PrintJobEntity {

    /**
     * Left at 0 before insert so Room assigns the next id; that id is what DatabaseRepository
     * hands back as localJobId.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;

    /**
     * Null when the job is created by createPrintJob.
     */
    @ColumnInfo(name = "server_id")
    private String serverId;

    @ColumnInfo(name = "user_id")
    private String userId;

    @ColumnInfo(name = "device_id")
    private String deviceId;

    @ColumnInfo(name = "content")
    private String content;

    /**
     * Free-form status text; createPrintJob writes "pending" and updatePrintJobStatus accepts any
     * string.
     */
    @ColumnInfo(name = "status")
    private String status;

    /**
     * Milliseconds since the epoch from System.currentTimeMillis; createdAt and updatedAt start
     * out equal.
     */
    @ColumnInfo(name = "created_at")
    private long createdAt;

    @ColumnInfo(name = "updated_at")
    private long updatedAt;

    /**
     * False on creation.
     */
    @ColumnInfo(name = "is_synced")
    private boolean isSynced;

    /**
     * isFailed and errorMessage are kept apart from status; a new job has false and null.
     */
    @ColumnInfo(name = "is_failed")
    private boolean isFailed;

    @ColumnInfo(name = "error_message")
    private String errorMessage;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
