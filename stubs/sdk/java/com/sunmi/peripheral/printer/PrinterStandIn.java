// Stand-in for the Sunmi printer SDK (device), for running on a JVM host.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer that InnerPrinterManager hands out. It keeps what is printed, in order, in
 * {@link #paper()}, one entry per printed item:
 * <ul>
 *   <li>printText: the text as printed, trailing line breaks removed. Text made only of line
 *       breaks is a line feed and, like lineWrap, leaves no entry.</li>
 *   <li>printColumnsText: one row, the column texts joined with " | ".</li>
 *   <li>"[QR data]", "[BARCODE data]", "[BITMAP wxh]", "[RAW n bytes]", "[CUT]" and
 *       "[SELF CHECK]" (printerSelfChecking).</li>
 * </ul>
 * printerInit, alignment and font size leave nothing on paper. Commands sent after
 * enterPrinterBuffer are held back until exitPrinterBufferWithCallback(true, cb) puts them on
 * paper. Every command reports onRunResult(true) to its callback once it has run, synchronously on
 * the calling thread (held commands when committed, then cb).
 * <p>
 * updatePrinterState answers the state set by {@link #setPrinterState(int)} (1, normal, after
 * {@link #reset()}); getPrinterPaper answers the paper width code 1 (58 mm).
 * The state changes only that answer, not what gets printed.
 */
public class PrinterStandIn implements SunmiPrinterService {

    static final PrinterStandIn PRINTER = new PrinterStandIn();

    private static final Object lock = new Object();
    private static final List<String> paper = new ArrayList<>();
    private static final List<String> held = new ArrayList<>();
    private static final List<InnerResultCallback> heldCallbacks = new ArrayList<>();
    private static boolean buffering;
    private static volatile int state = 1;

    private PrinterStandIn() {
    }

    /** What was printed so far, in order (a copy). */
    public static List<String> paper() {
        synchronized (lock) {
            return new ArrayList<>(paper);
        }
    }

    /** Clears the paper and anything held back; the state goes back to 1 (normal). */
    public static void reset() {
        synchronized (lock) {
            paper.clear();
            held.clear();
            heldCallbacks.clear();
            buffering = false;
            state = 1;
        }
    }

    public static void setPrinterState(int printerState) {
        state = printerState;
    }

    private static void run(String entry, InnerResultCallback callback) {
        synchronized (lock) {
            if (buffering) {
                if (entry != null) held.add(entry);
                if (callback != null) heldCallbacks.add(callback);
                return;
            }
            if (entry != null) paper.add(entry);
        }
        done(callback);
    }

    private static void done(InnerResultCallback callback) {
        if (callback == null) return;
        try {
            // Only onRunResult(true) is ever sent; a device can also report failure through
            // onRaiseException.
            callback.onRunResult(true);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void printerInit(InnerResultCallback callback) {
        run(null, callback);
    }

    @Override
    public void printerSelfChecking(InnerResultCallback callback) {
        run("[SELF CHECK]", callback);
    }

    @Override
    public int updatePrinterState() {
        return state;
    }

    @Override
    public int getPrinterPaper() {
        return 1;
    }

    @Override
    public String getPrinterModal() {
        return "PrinterStandIn";
    }

    @Override
    public String getPrinterVersion() {
        return "1.0";
    }

    @Override
    public String getPrinterSerialNo() {
        return "STANDIN0001";
    }

    @Override
    public void enterPrinterBuffer(boolean clean) {
        synchronized (lock) {
            if (clean) {
                held.clear();
                heldCallbacks.clear();
            }
            buffering = true;
        }
    }

    @Override
    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) {
        List<InnerResultCallback> committed = new ArrayList<>();
        synchronized (lock) {
            if (commit) {
                paper.addAll(held);
                committed.addAll(heldCallbacks);
            }
            held.clear();
            heldCallbacks.clear();
            buffering = false;
        }
        for (InnerResultCallback heldCallback : committed) {
            done(heldCallback);
        }
        done(callback);
    }

    @Override
    public void printText(String text, InnerResultCallback callback) {
        String line = text.replaceFirst("[\r\n]+$", "");
        run(line.isEmpty() ? null : line, callback);
    }

    @Override
    public void lineWrap(int lines, InnerResultCallback callback) {
        // The line count is ignored here; on a device lineWrap feeds that many lines.
        run(null, callback);
    }

    @Override
    public void cutPaper(InnerResultCallback callback) {
        run("[CUT]", callback);
    }

    @Override
    public void sendRAWData(byte[] data, InnerResultCallback callback) {
        run("[RAW " + data.length + " bytes]", callback);
    }

    @Override
    public void printBitmap(Bitmap bitmap, InnerResultCallback callback) {
        run("[BITMAP " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]", callback);
    }

    @Override
    public void setAlignment(int alignment, InnerResultCallback callback) {
        run(null, callback);
    }

    @Override
    public void setFontSize(float fontSize, InnerResultCallback callback) {
        run(null, callback);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback callback) {
        run("[QR " + data + "]", callback);
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textPosition,
                             InnerResultCallback callback) {
        // Symbology, size and text position are ignored; only the data is recorded.
        run("[BARCODE " + data + "]", callback);
    }

    @Override
    public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign,
                                 InnerResultCallback callback) {
        run(String.join(" | ", colsTextArr), callback);
    }
}
