/*
 * Room row for one cached device, holding the same five values as the API's Device;
 * DatabaseRepository copies between the two field by field in both directions.
 */
package com.sunmi.printer.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Cópia local (cache) de um dispositivo da API
 */
@Entity(tableName = "devices")
public class DeviceEntity {

    /**
     * Primary key copied from the API id; the empty default keeps this non-null column filled on a
     * freshly built object.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "id")
    private String id = "";

    @ColumnInfo(name = "name")
    private String name;

    @ColumnInfo(name = "model")
    private String model;

    @ColumnInfo(name = "printer_size")
    private String printerSize;

    /**
     * Status text as the API reported it at the last sync, not a live value.
     */
    @ColumnInfo(name = "status")
    private String status;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPrinterSize() {
        return printerSize;
    }

    public void setPrinterSize(String printerSize) {
        this.printerSize = printerSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
