package com.sunmi.printer.services;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;

/**
 * Abstraction over the printer used by SunmiPrinterManager's callbacks; each print method reports
 * its result asynchronously through PrintCallback.
 */
public interface PrinterRepository {
    
    public interface PrintCallback {
        void onSuccess();
        void onError(String error);
    }
    
    void initPrinter();
    void printText(String text, PrintCallback callback);
    void printQRCode(String code, int moduleSize, int errorLevel, PrintCallback callback);
    void printBarCode(String data, int symbology, int height, int width, int textPosition, PrintCallback callback);
    void printBitmap(Bitmap bitmap, PrintCallback callback);
    void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, PrintCallback callback);
    /**
     * lineWrap and cutPaper take no callback; PrintService calls them after a successful print to
     * feed and cut the paper.
     */
    void lineWrap(int lines);
    void cutPaper(boolean fullCut);
    void sendRawData(byte[] data);
    LiveData<Integer> getPrinterStatus();
    void startStatusPolling();
    void stopStatusPolling();
    void unbindPrinter();
    void setAlignment(int alignment);
    void setFontZoom(int widthZoom, int heightZoom);

    /**
     * Recibe contenido codificado en Base64, lo decodifica, formatea al tamaño
     * de papel y lo imprime.
     *
     * @param base64Content Contenido formateado en Base64 desde el backend
     * @param callback Callback de resultado de impresión
     */
    void printBase64Content(String base64Content, PrintCallback callback);

    /**
     * Imprime texto ya formateado (ya desbase64 y con formato aplicado).
     *
     * @param formattedText Texto formateado listo para imprimir
     * @param paperSize Tamaño de papel
     * @param callback Callback de resultado de impresión
     */
    void printFormattedTicket(String formattedText, String paperSize, PrintCallback callback);
}
