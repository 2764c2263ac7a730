/*
 * Gson body holding device_id and print_content. The constructor fills both; status has no setter
 * and is only set when Gson reads a response.
 */
package com.sunmi.printer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Trabajo de impresión enviado al backend (POST print) y consultado por su estado.
 */
public class PrintJob {

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("print_content")
    private String printContent;

    /**
     * Null on an object built here, so Gson leaves it out of the request JSON by default.
     */
    @SerializedName("status")
    private String status;

    public PrintJob(String deviceId, String printContent) {
        this.deviceId = deviceId;
        this.printContent = printContent;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPrintContent() {
        return printContent;
    }

    public void setPrintContent(String printContent) {
        this.printContent = printContent;
    }

    public String getStatus() {
        return status;
    }
}
