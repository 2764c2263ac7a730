/*
 * API device object that Gson maps from JSON keys, including the snake_case printer_size; its
 * setters also let DatabaseRepository rebuild devices from the cache.
 */
package com.sunmi.printer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Dispositivo (impresora) tal como lo devuelve la API.
 */
public class Device {

    /**
     * The same value becomes DeviceEntity's primary key in the cache.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("model")
    private String model;

    /**
     * Gson fills it from the printer_size key; a missing key leaves it null.
     */
    @SerializedName("printer_size")
    private String printerSize;

    @SerializedName("status")
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
