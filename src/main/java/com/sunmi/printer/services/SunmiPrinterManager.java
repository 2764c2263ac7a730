/*
 * Drives a Sunmi receipt printer through whichever of two services is connected: an AIDL
 * ExtPrinterService bound by package and action, or the SDK SunmiPrinterService bound through
 * InnerPrinterManager. When both are connected, the Ext service is chosen, and each step re-checks
 * that choice. The single instance binds both services and registers a status broadcast receiver
 * in its constructor. Print jobs run one at a time on a single-thread executor, wrap their output
 * in begin/finish transactions and report to a PrintCallback on the main thread. Printer status
 * reaches one LiveData from polling, connection events and broadcasts, with -1 meaning unknown or
 * no channel; unbindPrinter undoes all three bindings.
 */
package com.sunmi.printer.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.sunmi.extprinterservice.ExtPrinterService;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.utils.Base64PrintHelper;
import com.sunmi.printer.utils.EscPosCommandBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementación de PrinterRepository para impresoras Sunmi.
 * Soporta dos canales de comunicación:
 *
 *   1. ExtPrinterService (com.sunmi.extprinterservice.PrinterService)
 *      → Para kioskos / escritorio
 *
 *   2. InnerPrinterManager (com.sunmi.peripheral.printer) — SDK SunmiPrinterService
 *      → Para handhelds
 *
 * Intenta conectar ambos servicios automáticamente al instanciarse
 * y usa el que esté disponible.
 *
 * Patrón Singleton para compartir la conexión AIDL/SDK entre Activities.
 */
public class SunmiPrinterManager implements PrinterRepository {

    private static final String TAG = "SunmiPrinterManager";

    // --- Canal 1: ExtPrinterService (kioscos) ---
    private static final String EXT_PRINTER_PACKAGE = "com.sunmi.extprinterservice";
    /**
     * Used together with setPackage in bindExtPrinterService, so the bind intent is explicit and
     * resolves only inside that package.
     */
    private static final String EXT_PRINTER_ACTION = "com.sunmi.extprinterservice.PrinterService";

    // Estados de impresora (códigos del SDK Sunmi)
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_UPDATING = 2;
    public static final int STATUS_ERROR = 3;
    /**
     * Two broadcasts map to this code: out of paper and less paper. beginInnerPrintTransaction
     * refuses to start a job when the SDK reports it.
     */
    public static final int STATUS_NO_PAPER = 4;
    public static final int STATUS_OVERHEAT = 5;
    /**
     * beginInnerPrintTransaction also aborts a job with IllegalStateException on this code.
     */
    public static final int STATUS_COVER_OPEN = 6;
    public static final int STATUS_CUTTER_ERROR = 7;
    public static final int STATUS_CUTTER_RECOVERED = 8;

    // Código 505 = no se encontró impresora
    private static final int PRINTER_STATUS_NO_PRINTER = 505;
    private static final int PRINTER_STATUS_OK = 0;
    /**
     * getStatusDescription maps this value to "printer not detected". It only reaches the LiveData
     * if a service itself returns 505, because nothing in this class posts it.
     */
    public static final int STATUS_NO_PRINTER_DETECTED = PRINTER_STATUS_NO_PRINTER;

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed manager.
     */
    private static volatile SunmiPrinterManager instance;

    /**
     * Always the application context, because getInstance converts it. The singleton therefore
     * never keeps an Activity alive.
     */
    private final Context context;
    /**
     * Holds one worker thread, so print jobs and status queries run in the order they were
     * submitted and never overlap on the printer.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final DatabaseRepository dbRepository;

    // Canal 1: AIDL
    private ExtPrinterService extPrinterService;
    /**
     * Set by the connection callbacks, which run on the main thread, and read by both the main
     * thread and the executor.
     */
    private boolean isExtBound = false;

    // Canal 2: SDK InnerPrinterService
    private SunmiPrinterService innerPrinterService;
    /**
     * Kept in a field because unbindPrinter must hand the same callback object back to
     * unBindService.
     */
    private InnerPrinterCallback innerPrinterCallback;
    private boolean isInnerBound = false;

    /**
     * Starts at -1 (unknown) until the first query or broadcast. It later holds a raw service
     * status code, a code mapped from a broadcast, or -1 again after an error or disconnect.
     */
    private final MutableLiveData<Integer> printerStatusLiveData = new MutableLiveData<>(-1);
    /**
     * Main-looper handler. It schedules the polling loop and delivers every PrintCallback result,
     * so callers may touch the UI inside onSuccess or onError.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll. Each startStatusPolling call posts one more chain, and
     * stopStatusPolling's removeCallbacks clears every pending post of this runnable.
     */
    private final Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            updatePrinterStatusInternal();
            // The query above only enqueues work on the executor. The 2000 ms therefore spaces out
            // dispatches, not finished queries, and queries can pile up behind a long print job.
            mainHandler.postDelayed(this, 2000);
        }
    };

    private final ServiceConnection extServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy. Every later call through it can throw
            // RemoteException if the service process dies.
            extPrinterService = ExtPrinterService.Stub.asInterface(service);
            isExtBound = true;
            Log.d(TAG, "ExtPrinterService conectado: " + (name != null ? name.flattenToShortString() : "N/A"));
            // Runs on the main thread, synchronously. It initialises the Ext printer and also the
            // Inner printer if that one is already bound. A status query follows.
            initPrinterInternal();
            updatePrinterStatusInternal();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            extPrinterService = null;
            isExtBound = false;
            Log.w(TAG, "ExtPrinterService desconectado");
            // Only the Ext disconnect resets the status to -1. The Inner disconnect leaves the
            // last value in place until the next poll or broadcast.
            printerStatusLiveData.postValue(-1);
        }
    };

    // Private constructor
    private SunmiPrinterManager(Context context) {
        this.context = context;
        this.dbRepository = DatabaseRepository.getInstance(context);
        // Both binds are always attempted; on a given device usually only one succeeds. Both binds
        // are asynchronous, so the services are still null when the constructor returns.
        bindExtPrinterService();
        bindInnerPrinterService();
        registerPrinterReceiver();
    }

    /**
     * Obtiene la instancia singleton del PrinterManager.
     * @param context Contexto de la aplicación
     * @return Instancia de SunmiPrinterManager
     */
    public static SunmiPrinterManager getInstance(Context context) {
        // The lock is skipped once the instance exists. Any context passed on later calls is
        // ignored.
        if (instance == null) {
            synchronized (SunmiPrinterManager.class) {
                if (instance == null) {
                    // The application context is taken here so that the bindings and the receiver
                    // outlive any single Activity.
                    instance = new SunmiPrinterManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // =====================================================================
    //  CONEXIÓN CANAL 1: ExtPrinterService (AIDL)
    // =====================================================================

    private void bindExtPrinterService() {
        try {
            Intent intent = new Intent();
            intent.setPackage(EXT_PRINTER_PACKAGE);
            intent.setAction(EXT_PRINTER_ACTION);
            // BIND_AUTO_CREATE starts the service if needed. A false result means no matching
            // service was found, and in that case extServiceConnection is never called.
            boolean bindResult = context.bindService(intent, extServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "ExtPrinterService bind result: " + bindResult);
        } catch (Exception e) {
            // Broad catch so that a SecurityException or similar on devices without this service
            // does not stop the Inner binding that follows.
            Log.w(TAG, "ExtPrinterService no disponible (normal en handheld)", e);
        }
    }

    // =====================================================================
    //  CONEXIÓN CANAL 2: InnerPrinterManager (SDK Sunmi)
    // =====================================================================

    private void bindInnerPrinterService() {
        // Unlike the Ext connection, onConnected here does not initialise the printer. It only
        // stores the service and queries the status.
        innerPrinterCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                innerPrinterService = service;
                isInnerBound = true;
                Log.d(TAG, "InnerPrinterManager SDK conectado");
                updatePrinterStatusInternal();
            }

            @Override
            protected void onDisconnected() {
                innerPrinterService = null;
                isInnerBound = false;
                Log.w(TAG, "InnerPrinterManager SDK desconectado");
            }
        };
        try {
            // The SDK throws InnerPrinterException when the peripheral service is unavailable. A
            // true result still means the callback arrives later, asynchronously.
            boolean result = InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback);
            Log.d(TAG, "InnerPrinterManager bind result: " + result);
        } catch (InnerPrinterException e) {
            Log.w(TAG, "InnerPrinterManager no disponible", e);
        }
    }

    // =====================================================================
    //  HELPERS
    // =====================================================================

    private boolean hasExtPrinter() {
        // The flag and the field are checked together because the disconnect callbacks and
        // unbindPrinter clear both, in separate statements.
        return isExtBound && extPrinterService != null;
    }

    private boolean hasInnerPrinter() {
        return isInnerBound && innerPrinterService != null;
    }

    /**
     * Consulta el estado de la impresora. Siempre notifica el LiveData.
     * - ExtPrinterService (kiosco): publica el valor de getPrinterStatus().
     * - InnerPrinterManager (handheld): publica el valor de updatePrinterState().
     * - Ante RemoteException o sin ningún canal: postValue(-1).
     */
    private void updatePrinterStatusInternal() {
        // Ext wins when both channels are connected. Each query runs on the single-thread
        // executor, so it waits behind any print job already queued. The service is taken here,
        // as a disconnect clears the field before a queued query may run.
        if (hasExtPrinter()) {
            ExtPrinterService extService = extPrinterService;
            executorService.execute(() -> {
                try {
                    int status = extService.getPrinterStatus();
                    Log.d(TAG, "ExtPrinter status: " + status);
                    printerStatusLiveData.postValue(status);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error obteniendo estado ExtPrinter", e);
                    printerStatusLiveData.postValue(-1);
                }
            });
        } else if (hasInnerPrinter()) {
            SunmiPrinterService innerService = innerPrinterService;
            executorService.execute(() -> {
                try {
                    int status = innerService.updatePrinterState();
                    Log.d(TAG, "InnerPrinter status: " + status);
                    printerStatusLiveData.postValue(status);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error obteniendo estado InnerPrinter", e);
                    printerStatusLiveData.postValue(-1);
                }
            });
        } else {
            // With no channel the value is posted directly from the calling thread. postValue is
            // safe from any thread and is applied on the main thread.
            printerStatusLiveData.postValue(-1);
        }
    }

    // =====================================================================
    //  PrinterRepository - GESTIÓN
    // =====================================================================

    @Override
    public void initPrinter() {
        // Runs synchronously on the caller's thread, not on the executor. Because these are
        // blocking binder calls, it can overlap with a queued job.
        initPrinterInternal();
    }

    private void initPrinterInternal() {
        // Unlike the print paths, which choose one channel, this initialises every connected
        // channel.
        if (hasExtPrinter()) {
            try {
                int ret = extPrinterService.printerInit();
                // A negative return code counts as failure, and flush is skipped. Zero or above
                // counts as success.
                if (ret >= 0) {
                    extPrinterService.flush();
                    Log.d(TAG, "ExtPrinter inicializado correctamente");
                } else {
                    Log.e(TAG, "ExtPrinter init falló: " + ret);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException en ExtPrinter init", e);
            }
        }
        if (hasInnerPrinter()) {
            try {
                // A null callback means the SDK reports no result. Only a RemoteException is
                // noticed.
                innerPrinterService.printerInit(null);
                Log.d(TAG, "InnerPrinter inicializado correctamente");
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException en InnerPrinter init", e);
            }
        }
    }

    @Override
    public void unbindPrinter() {
        // Polling stops first so that no new status query is dispatched against services that are
        // being released.
        stopStatusPolling();
        // Both are unbound even when the service has not connected yet or was lost, so the bind
        // request is released. unbindService can throw IllegalArgumentException when the
        // connection was never registered. The state is cleared either way.
        try { context.unbindService(extServiceConnection); } catch (Exception ignored) {}
        isExtBound = false;
        extPrinterService = null;
        Log.d(TAG, "ExtPrinterService desvinculado");
        // The callback is created in the constructor, so this check only guards the case where the
        // object was never fully set up. The singleton is not reset, and later getInstance calls
        // return this unbound instance.
        if (innerPrinterCallback != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(context, innerPrinterCallback);
            } catch (InnerPrinterException ignored) {}
            isInnerBound = false;
            innerPrinterService = null;
            Log.d(TAG, "InnerPrinterService desvinculado");
        }
        // The receiver is removed last. Its unregister call tolerates a receiver that was already
        // removed, so calling unbindPrinter twice is harmless.
        unregisterPrinterReceiver();
    }

    @Override
    public LiveData<Integer> getPrinterStatus() {
        // Exposed as read-only LiveData, so observers can watch the status but only this class can
        // post it.
        return printerStatusLiveData;
    }

    @Override
    public void startStatusPolling() {
        // The first check runs on the next main-loop pass. The runnable then repeats every 2 s on
        // its own.
        mainHandler.post(statusChecker);
    }

    @Override
    public void stopStatusPolling() {
        mainHandler.removeCallbacks(statusChecker);
    }

    // =====================================================================
    //  IMPRESIÓN - TEXTO
    // =====================================================================

    @Override
    public void printText(String text, PrintCallback callback) {
        // This check runs on the caller's thread. The job re-checks the channels itself because a
        // service may disconnect before the job runs.
        if (!hasPrinter()) {
            if (callback != null) callback.onError("No hay impresora conectada");
            return;
        }
        // Queued behind any earlier job or status query. The caller returns immediately, and the
        // result arrives later through the callback on the main thread.
        executorService.execute(() -> {
            try {
                if (hasExtPrinter()) {
                    printTextViaExt(text);
                } else if (hasInnerPrinter()) {
                    printTextViaInner(text);
                }
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (RemoteException | IllegalStateException e) {
                Log.e(TAG, "Error imprimiendo texto", e);
                // When the raw fallback succeeds, the callback gets onSuccess even though the
                // formatted print threw. A printer state error (no paper, cover open) gets no
                // fallback.
                if (e instanceof RemoteException && tryRawFallback(text)) {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onSuccess();
                    });
                } else {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onError(e.getMessage());
                    });
                }
            }
        });
    }

    @Override
    public void printBase64Content(String base64Content, PrintCallback callback) {
        // Decoding happens on the caller's thread before queueing. Printing then follows exactly
        // the printText path, including its raw fallback.
        String decodedContent = Base64PrintHelper.prepareForPrint(base64Content);
        printText(decodedContent, callback);
    }

    // =====================================================================
    //  IMPRESIÓN - BITMAP
    // =====================================================================

    @Override
    public void printBitmap(Bitmap bitmap, PrintCallback callback) {
        if (!hasPrinter()) {
            if (callback != null) callback.onError("No hay impresora conectada");
            return;
        }
        executorService.execute(() -> {
            try {
                if (hasExtPrinter()) {
                    // Scaled to at most 576 px wide on Ext or 384 px on Inner, then flattened onto
                    // white. Both steps happen before the transaction, so a decoding cost does not
                    // hold the printer buffer open.
                    Bitmap scaled = scaleBitmapForPrinter(bitmap);
                    Bitmap finalBmp = addWhiteBackground(scaled);
                    // The transaction starts with alignment 1, which is centre in the Sunmi SDK.
                    // It ends with a line feed, a full cut and, on Ext, a flush.
                    beginExtPrintTransaction(1);
                    extPrinterService.printBitmap(finalBmp, 0);
                    finishExtPrintTransaction(true);
                } else if (hasInnerPrinter()) {
                    Bitmap scaled = scaleBitmapForPrinter(bitmap);
                    Bitmap finalBmp = addWhiteBackground(scaled);
                    beginInnerPrintTransaction(1);
                    innerPrinterService.printBitmap(finalBmp, null);
                    finishInnerPrintTransaction(true);
                }
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (RemoteException | IllegalStateException e) {
                Log.e(TAG, "Error imprimiendo bitmap", e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        });
    }

    // =====================================================================
    //  IMPRESIÓN - QR
    // =====================================================================

    @Override
    public void printQRCode(String data, int modulesize, int errorlevel, PrintCallback callback) {
        if (!hasPrinter()) {
            if (callback != null) callback.onError("No hay impresora conectada");
            return;
        }
        executorService.execute(() -> {
            try {
                if (hasExtPrinter()) {
                    // Output is centred for the code and then reset to 0 so that later text is
                    // left-aligned. There is no transaction here: no init, no buffer, no line feed
                    // and no cut.
                    extPrinterService.setAlignMode(1);
                    extPrinterService.printQrCode(data, modulesize, errorlevel);
                    extPrinterService.setAlignMode(0);
                } else if (hasInnerPrinter()) {
                    innerPrinterService.setAlignment(1, null);
                    innerPrinterService.printQRCode(data, modulesize, errorlevel, null);
                    innerPrinterService.setAlignment(0, null);
                }
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (RemoteException e) {
                Log.e(TAG, "Error imprimiendo QR", e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        });
    }

    // =====================================================================
    //  IMPRESIÓN - CÓDIGO DE BARRAS
    // =====================================================================

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textposition, PrintCallback callback) {
        if (!hasPrinter()) {
            if (callback != null) callback.onError("No hay impresora conectada");
            return;
        }
        executorService.execute(() -> {
            try {
                if (hasExtPrinter()) {
                    extPrinterService.setAlignMode(1);
                    // Ext takes width before height, while the SDK call below takes height before
                    // width. The caller's height and width are passed in the order each signature
                    // expects.
                    extPrinterService.printBarCode(data, symbology, width, height, textposition);
                    extPrinterService.setAlignMode(0);
                } else if (hasInnerPrinter()) {
                    // SDK: printBarCode(text, symbology, height, width, textPosition, callback)
                    innerPrinterService.setAlignment(1, null);
                    innerPrinterService.printBarCode(data, symbology, height, width, textposition, null);
                    innerPrinterService.setAlignment(0, null);
                }
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (RemoteException e) {
                Log.e(TAG, "Error imprimiendo código de barras", e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        });
    }

    // =====================================================================
    //  IMPRESIÓN - COLUMNAS
    // =====================================================================

    @Override
    public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlignArr, PrintCallback callback) {
        if (!hasPrinter()) {
            if (callback != null) callback.onError("No hay impresora conectada");
            return;
        }
        executorService.execute(() -> {
            try {
                if (hasExtPrinter()) {
                    // The three arrays are parallel, one entry per column, and are passed through
                    // unchanged. Like QR codes, column output runs without a transaction or cut.
                    extPrinterService.printColumnsText(colsTextArr, colsWidthArr, colsAlignArr);
                } else if (hasInnerPrinter()) {
                    // SDK: printColumnsText(colsTextArr, colsWidthArr, colsAlignArr, callback)
                    innerPrinterService.printColumnsText(colsTextArr, colsWidthArr, colsAlignArr, null);
                }
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (RemoteException e) {
                Log.e(TAG, "Error imprimiendo columnas", e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        });
    }

    // =====================================================================
    //  CONTROL - ALINEACIÓN / FUENTE / RAW / LINEWRAP / CORTE
    // =====================================================================

    @Override
    public void setAlignment(int align) {
        // Runs immediately on the calling thread, outside the executor, so it is not ordered with
        // queued jobs. Each job's begin step resets the alignment anyway.
        try {
            if (hasExtPrinter()) {
                extPrinterService.setAlignMode(align);
            } else if (hasInnerPrinter()) {
                innerPrinterService.setAlignment(align, null);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error estableciendo alineación", e);
        }
    }

    @Override
    public void setFontZoom(int widthZoom, int heightZoom) {
        try {
            if (hasExtPrinter()) {
                extPrinterService.setFontZoom(widthZoom, heightZoom);
            } else if (hasInnerPrinter()) {
                // El SDK trabaja con tamaño de fuente en lugar de zoom.
                float fontSize = 24.0F * heightZoom;
                // The zoom factor is converted to points: a heightZoom of 1 gives 24, the base
                // size used elsewhere, and 2 gives 48. widthZoom has no effect on this channel.
                innerPrinterService.setFontSize(fontSize, null);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error estableciendo zoom de fuente", e);
        }
    }

    @Override
    public void sendRawData(byte[] data) {
        try {
            if (hasExtPrinter()) {
                extPrinterService.sendRawData(data);
            } else if (hasInnerPrinter()) {
                // The bytes are passed through to the Inner service unchanged. Errors only reach
                // the log, never the caller.
                innerPrinterService.sendRAWData(data, null);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error enviando raw data", e);
        }
    }

    @Override
    public void lineWrap(int lines) {
        try {
            if (hasExtPrinter()) {
                extPrinterService.lineWrap(lines);
            } else if (hasInnerPrinter()) {
                innerPrinterService.lineWrap(lines, null);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error en lineWrap", e);
        }
    }

    @Override
    public void cutPaper(boolean fullCut) {
        try {
            if (hasExtPrinter()) {
                // Chooses between the full-cut and partial-cut modes defined in AppConfig, on the
                // Ext channel only.
                int actionType = fullCut ? AppConfig.K2_EXT_CUT_MODE_FULL : AppConfig.K2_EXT_CUT_MODE_PARTIAL;
                extPrinterService.cutPaper(actionType, 0);
            } else if (hasInnerPrinter()) {
                // El SDK no distingue tipo de corte aquí → usar cutPaper(null)
                innerPrinterService.cutPaper(null);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error cortando papel", e);
        }
    }

    // =====================================================================
    //  TICKETS COMPLETOS
    // =====================================================================

    @Override
    public void printFormattedTicket(String content, String printerSize, PrintCallback callback) {
        if (!hasPrinter()) {
            if (callback != null) callback.onError("No hay impresora conectada");
            return;
        }
        // Decoded and sanitised once, before queueing. The same string is printed and also reused
        // by the raw fallback.
        String decodedContent = Base64PrintHelper.prepareForPrint(content);
        final String printableContent = sanitizePrintBody(decodedContent);
        executorService.execute(() -> {
            try {
                if (hasExtPrinter()) {
                    // Alignment 0 is left. On Inner this step may throw IllegalStateException,
                    // which skips the rest of the ticket.
                    beginExtPrintTransaction(0);
                } else if (hasInnerPrinter()) {
                    beginInnerPrintTransaction(0);
                }
                // Fixed layout: header, separator, body, separator, footer, then the finish step
                // with line feed and full cut.
                printTicketHeader();
                printSeparatorLine();
                // El contenido se imprime literal para preservar columnas y saltos de línea.
                if (hasExtPrinter()) {
                    extPrinterService.setAlignMode(0);
                    // The newline is appended because sanitizePrintBody stripped all trailing
                    // whitespace, including the final line break.
                    extPrinterService.printText(printableContent + "\n");
                } else if (hasInnerPrinter()) {
                    innerPrinterService.setAlignment(0, null);
                    innerPrinterService.printText(printableContent + "\n", null);
                }
                printSeparatorLine();
                printTicketFooter();
                // The channel is re-checked rather than remembered, so the finish step uses
                // whichever service is connected at this moment.
                if (hasExtPrinter()) {
                    finishExtPrintTransaction(true);
                } else if (hasInnerPrinter()) {
                    finishInnerPrintTransaction(true);
                }
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (RemoteException | IllegalStateException e) {
                Log.e(TAG, "Error imprimiendo ticket formateado", e);
                // The fallback receives the already sanitized body, without header, footer or
                // separators. Its success is reported as onSuccess. A printer state error (no
                // paper, cover open) gets no fallback: the ticket fails with its message.
                if (e instanceof RemoteException && tryRawFallback(printableContent)) {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onSuccess();
                    });
                } else {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onError(e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Imprime un recibo de venta completo (método de conveniencia).
     */
    public void printReceipt(String[] items, int[] quantities, double[] prices, double total, PrintCallback callback) {
        if (!hasPrinter()) {
            if (callback != null) callback.onError("No hay impresora conectada");
            return;
        }
        executorService.execute(() -> {
            try {
                if (hasExtPrinter()) {
                    beginExtPrintTransaction(0);
                } else if (hasInnerPrinter()) {
                    beginInnerPrintTransaction(0);
                }

                printTicketHeader();

                // The header and each item row share the same widths, 14+8+12+12 = 46, and the
                // same alignments (left, centre, right, right), so the columns line up.
                String[] headers = {"Producto", "Cant", "Precio", "Subtotal"};
                int[] headerWidths = {14, 8, 12, 12};
                int[] headerAlign = {0, 1, 2, 2};
                if (hasExtPrinter()) {
                    extPrinterService.setAlignMode(0);
                    extPrinterService.printColumnsText(headers, headerWidths, headerAlign);
                } else if (hasInnerPrinter()) {
                    innerPrinterService.setAlignment(0, null);
                    innerPrinterService.printColumnsText(headers, headerWidths, headerAlign, null);
                }
                printSeparatorLine();

                // A null items array prints only the header, the separators, the total and the
                // footer.
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        // Missing entries get defaults. Example: items {"Cafe","Pan"}, quantities
                        // {2}, prices {1.5,0.8} gives row 0 with quantity 2, price $1.50 and
                        // subtotal $3.00. Row 1 falls past the end of quantities, so it uses
                        // quantity 1, price $0.80 and subtotal $0.80.
                        int qty = (quantities != null && i < quantities.length) ? quantities[i] : 1;
                        double price = (prices != null && i < prices.length) ? prices[i] : 0;
                        // Locale.getDefault() sets the decimal separator, so 3.0 may print as
                        // $3,00 on a comma locale.
                        String subtotal = String.format(Locale.getDefault(), "$%.2f", price * qty);
                        String[] row = {items[i], String.valueOf(qty), String.format(Locale.getDefault(), "$%.2f", price), subtotal};
                        int[] colWidths = {14, 8, 12, 12};
                        int[] colAligns = {0, 1, 2, 2};
                        if (hasExtPrinter()) {
                            extPrinterService.printColumnsText(row, colWidths, colAligns);
                        } else if (hasInnerPrinter()) {
                            innerPrinterService.printColumnsText(row, colWidths, colAligns, null);
                        }
                    }
                }
                printSeparatorLine();

                // The total is right-aligned at double height. Inner uses size 48 and then 24,
                // which matches the 24×zoom mapping in setFontZoom.
                if (hasExtPrinter()) {
                    extPrinterService.setAlignMode(2);
                    extPrinterService.setFontZoom(1, 2);
                    extPrinterService.printText(String.format(Locale.getDefault(), "TOTAL: $%.2f\n", total));
                    extPrinterService.setFontZoom(1, 1);
                } else if (hasInnerPrinter()) {
                    innerPrinterService.setAlignment(2, null);
                    innerPrinterService.setFontSize(48, null);
                    innerPrinterService.printText(String.format(Locale.getDefault(), "TOTAL: $%.2f\n", total), null);
                    innerPrinterService.setFontSize(24, null);
                }

                printTicketFooter();
                if (hasExtPrinter()) {
                    finishExtPrintTransaction(true);
                } else if (hasInnerPrinter()) {
                    finishInnerPrintTransaction(true);
                }

                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (RemoteException | IllegalStateException e) {
                Log.e(TAG, "Error imprimiendo recibo", e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        });
    }

    // =====================================================================
    //  IMPRIMIR LOGO
    // =====================================================================

    public void printLogo(String imageUrl, PrintCallback callback) {
        // There is no hasPrinter check. The download runs on the print executor, so it can delay
        // every queued job by up to the two 5 s timeouts.
        executorService.execute(() -> {
            Bitmap logo = null;
            try {
                // A null or empty URL skips loading, prints nothing and still reports onSuccess.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    try {
                        URL url = new URL(imageUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.connect();
                        // try-with-resources closes the stream first, and finally then drops the
                        // connection, even when decoding fails.
                        try (InputStream input = connection.getInputStream()) {
                            // decodeStream returns null for data it cannot decode. The job then
                            // prints nothing and still reports onSuccess.
                            logo = BitmapFactory.decodeStream(input);
                        } finally {
                            connection.disconnect();
                        }
                        Log.d(TAG, "Logo cargado desde URL: " + imageUrl);
                    } catch (Exception e) {
                        Log.w(TAG, "No se pudo cargar logo desde URL: " + imageUrl, e);
                    }
                }
                if (logo != null) {
                    Bitmap scaled = scaleBitmapForPrinter(logo);
                    Bitmap finalLogo = addWhiteBackground(scaled);
                    // The logo is printed centred, without a transaction, so there is no init,
                    // buffer, cut or flush around it.
                    if (hasExtPrinter()) {
                        extPrinterService.setAlignMode(1);
                        extPrinterService.printBitmap(finalLogo, 0);
                    } else if (hasInnerPrinter()) {
                        innerPrinterService.setAlignment(1, null);
                        innerPrinterService.printBitmap(finalLogo, null);
                    }
                    // Calls the public lineWrap, which handles its own RemoteException, so a
                    // failed feed does not change the reported result.
                    lineWrap(2);
                }
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess();
                });
            } catch (Exception e) {
                Log.e(TAG, "Error imprimiendo logo", e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        });
    }

    // =====================================================================
    //  MÉTODOS INTERNOS - Impresión de texto
    // =====================================================================

    private void printTextViaExt(String text) throws RemoteException {
        // The order sanitise, begin, body, finish means the body lands inside the buffer and the
        // cut happens only after it.
        String content = sanitizePrintBody(text);
        beginExtPrintTransaction(0);
        extPrinterService.printText(content + "\n");
        finishExtPrintTransaction(true);
    }

    private void printTextViaInner(String text) throws RemoteException {
        // Same sequence as the Ext path. Here the begin step can throw IllegalStateException for
        // no paper or an open cover before anything is buffered.
        String content = sanitizePrintBody(text);
        beginInnerPrintTransaction(0);
        innerPrinterService.printText(content + "\n", null);
        finishInnerPrintTransaction(true);
    }

    private void beginExtPrintTransaction(int alignMode) throws RemoteException {
        // printerInit al inicio de cada transacción.
        extPrinterService.printerInit();
        extPrinterService.setAlignMode(alignMode);
        // The buffer is entered after init and alignment so that those settings apply before
        // buffering starts. If the firmware lacks the method, the job simply runs unbuffered.
        tryInvokeExtBufferMethod("enterPrinterBuffer");
    }

    private void finishExtPrintTransaction(boolean autoCut) throws RemoteException {
        // autoCut is true at every call site, so jobs end with one line feed followed by a full
        // cut.
        extPrinterService.lineWrap(autoCut ? 1 : 0);
        if (autoCut) {
            extPrinterService.cutPaper(AppConfig.K2_EXT_CUT_MODE_FULL, 0);
        }
        // The buffer is left before flush so that the buffered job is released and then pushed to
        // the printer.
        tryInvokeExtBufferMethod("exitPrinterBuffer");
        extPrinterService.flush();
    }

    private void beginInnerPrintTransaction(int alignMode) throws RemoteException {
        // Init and the state query come before enterPrinterBuffer. A job aborted for paper or
        // cover state therefore never leaves a buffer open.
        innerPrinterService.printerInit(null);
        int status = innerPrinterService.updatePrinterState();
        // These throw IllegalStateException, not RemoteException; every print method catches both.
        if (status == STATUS_NO_PAPER) {
            throw new IllegalStateException("Impresora sin papel (estado 4)");
        }
        if (status == STATUS_COVER_OPEN) {
            throw new IllegalStateException("Tapa abierta (estado 6)");
        }
        innerPrinterService.enterPrinterBuffer(true);
        innerPrinterService.setAlignment(alignMode, null);
    }

    private void finishInnerPrintTransaction(boolean autoCut) throws RemoteException {
        innerPrinterService.lineWrap(autoCut ? 1 : 0, null);
        if (autoCut) {
            innerPrinterService.cutPaper(null);
        }
        // The callback results are only logged. onSuccess is posted as soon as this call returns,
        // without waiting for onPrintResult.
        innerPrinterService.exitPrinterBufferWithCallback(true, new InnerResultCallback() {
            @Override public void onRunResult(boolean isSuccess) {
                Log.d(TAG, "InnerPrinter buffer result: " + isSuccess);
            }
            @Override public void onReturnString(String result) {}
            @Override public void onRaiseException(int code, String msg) {
                Log.e(TAG, "InnerPrinter exception: " + code + " - " + msg);
            }
            @Override public void onPrintResult(int code, String msg) {
                Log.d(TAG, "InnerPrinter print result: " + code + " - " + msg);
            }
        });
    }

    /**
     * Invoca por reflexión un método de buffer que puede no existir en todos los firmwares;
     * primero con argumento boolean y, si falla, sin argumentos.
     */
    private void tryInvokeExtBufferMethod(String methodName) {
        try {
            // Both known buffer names are tried first with a boolean argument of true. Any other
            // name goes straight to the no-argument form.
            if ("enterPrinterBuffer".equals(methodName) || "exitPrinterBuffer".equals(methodName)) {
                extPrinterService.getClass().getMethod(methodName, boolean.class).invoke(extPrinterService, true);
            } else {
                extPrinterService.getClass().getMethod(methodName).invoke(extPrinterService);
            }
            Log.d(TAG, "ExtPrinterService " + methodName + " ejecutado");
        } catch (Exception e) {
            // The second attempt uses no arguments. If it also fails, the miss is only logged and
            // the transaction continues without buffering.
            try {
                extPrinterService.getClass().getMethod(methodName).invoke(extPrinterService);
                Log.d(TAG, "ExtPrinterService " + methodName + " ejecutado sin argumentos");
            } catch (Exception ignored) {
                Log.d(TAG, "ExtPrinterService " + methodName + " no disponible en este firmware");
            }
        }
    }

    // =====================================================================
    //  MÉTODOS INTERNOS - Encabezado y pie de tickets
    // =====================================================================

    private void printTicketHeader() throws RemoteException {
        // The timestamp is taken when the job runs, not when it was queued, using the device's
        // locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        String dateTime = sdf.format(new Date());

        // Both branches print the same lines. Ext doubles the height through zoom, while Inner
        // uses font size 48 and returns to 24.
        if (hasExtPrinter()) {
            extPrinterService.setAlignMode(1);
            extPrinterService.setFontZoom(1, 2);
            extPrinterService.printText("SUNMI PRINTER\n");
            extPrinterService.setFontZoom(1, 1);
            extPrinterService.printText("====================\n");
            extPrinterService.printText("COMPROBANTE\n");
            extPrinterService.printText("====================\n");
            extPrinterService.printText("Fecha: " + dateTime + "\n");
            extPrinterService.lineWrap(1);
        } else if (hasInnerPrinter()) {
            innerPrinterService.setAlignment(1, null);
            innerPrinterService.setFontSize(48, null);
            innerPrinterService.printText("SUNMI PRINTER\n", null);
            innerPrinterService.setFontSize(24, null);
            innerPrinterService.printText("====================\n", null);
            innerPrinterService.printText("COMPROBANTE\n", null);
            innerPrinterService.printText("====================\n", null);
            innerPrinterService.printText("Fecha: " + dateTime + "\n", null);
            innerPrinterService.lineWrap(1, null);
        }
    }

    /**
     * The footer is centred and enlarged and ends back at normal size, so anything printed after
     * it uses the default size.
     */
    private void printTicketFooter() throws RemoteException {
        if (hasExtPrinter()) {
            extPrinterService.setAlignMode(1);
            extPrinterService.printText("==================\n");
            extPrinterService.setFontZoom(1, 2);
            extPrinterService.printText("Gracias por preferirnos\n");
            extPrinterService.printText("BUEN PROVECHO\n");
            extPrinterService.setFontZoom(1, 1);
        } else if (hasInnerPrinter()) {
            innerPrinterService.setAlignment(1, null);
            innerPrinterService.printText("==================\n", null);
            // Inner uses two different sizes, 42 and then 38, where Ext uses one zoom of 2. The
            // size is reset to 24 afterwards.
            innerPrinterService.setFontSize(42, null);
            innerPrinterService.printText("Gracias por preferirnos\n", null);
            innerPrinterService.setFontSize(38, null);
            innerPrinterService.printText("BUEN PROVECHO\n", null);
            innerPrinterService.setFontSize(24, null);
        }
    }

    /**
     * Normaliza CRLF a LF y elimina los espacios en blanco al final del contenido,
     * preservando el formato interno del texto.
     */
    private String sanitizePrintBody(String content) {
        // Null becomes empty, so the caller still prints a lone newline. Example: "A\r\n  B  \r\n"
        // becomes "A\n  B  \n" and then "A\n  B". Leading and inner spacing are kept.
        if (content == null) return "";
        String normalized = content.replace("\r\n", "\n");
        String colSafe = normalized.replaceFirst("\\s+$", "");
        // This branch is reached only when the text is empty or all whitespace. trim then also
        // yields an empty string.
        if (colSafe.isEmpty()) {
            return normalized.trim();
        }
        return colSafe;
    }

    private void printSeparatorLine() throws RemoteException {
        // ESC - n: activa / desactiva el subrayado
        byte[] underlineOn = new byte[]{0x1B, 0x2D, 0x01};
        byte[] underlineOff = new byte[]{0x1B, 0x2D, 0x00};

        if (hasExtPrinter()) {
            // A row of spaces printed with underline on draws a horizontal rule. Its length comes
            // from the number of spaces in the literal.
            extPrinterService.sendRawData(underlineOn);
            extPrinterService.printText("                                              \n");
            extPrinterService.sendRawData(underlineOff);
        } else if (hasInnerPrinter()) {
            innerPrinterService.sendRAWData(underlineOn, null);
            innerPrinterService.printText("                                              \n", null);
            innerPrinterService.sendRAWData(underlineOff, null);
        }
    }

    /**
     * A public helper that runs on the caller's thread without a transaction, with columns 20 and
     * 12 wide (left, right). RemoteException propagates to the caller.
     */
    public void printTwoColumns(String leftText, String rightText) throws RemoteException {
        String[] colsText = {leftText, rightText};
        int[] colsWidth = {20, 12};
        int[] colsAlign = {0, 2};
        if (hasExtPrinter()) {
            extPrinterService.printColumnsText(colsText, colsWidth, colsAlign);
        } else if (hasInnerPrinter()) {
            innerPrinterService.printColumnsText(colsText, colsWidth, colsAlign, null);
        }
    }

    /**
     * Only reached after a RemoteException in printText or printFormattedTicket. true makes the
     * caller report onSuccess; false makes it report onError.
     */
    private boolean tryRawFallback(String content) {
        // Eligible when the device model is K2 or the Inner channel is bound. The Ext branch below
        // therefore runs only on a K2 without Inner.
        boolean eligible = "K2".equalsIgnoreCase(Build.MODEL) || hasInnerPrinter();
        if (!eligible) return false;
        try {
            // Inner sends two payloads in sequence, an ASCII build and then a GBK build of the
            // same content.
            if (hasInnerPrinter()) {
                byte[] asciiPayload = EscPosCommandBuilder.buildK2AsciiTicket(content);
                innerPrinterService.sendRAWData(asciiPayload, null);
                byte[] gbkPayload = EscPosCommandBuilder.buildK2GbkTicket(content);
                innerPrinterService.sendRAWData(gbkPayload, null);
                Log.d(TAG, "Raw ESC/POS fallback enviado para K2");
                return true;
            } else if (hasExtPrinter()) {
                byte[] payload = EscPosCommandBuilder.buildK2AsciiTicket(content);
                extPrinterService.sendRawData(payload);
                Log.d(TAG, "Raw ESC/POS fallback via ExtPrinter");
                return true;
            }
        } catch (Exception e) {
            // Any exception, including a RemoteException, makes the fallback return false, so the
            // original error is reported.
            Log.e(TAG, "Error en RAW fallback", e);
        }
        return false;
    }

    // =====================================================================
    //  MÉTODOS ADICIONALES
    // =====================================================================

    private boolean hasPrinter() {
        return hasExtPrinter() || hasInnerPrinter();
    }

    /**
     * -1, the unknown or no-channel value, falls through to the default and reads "Desconocido
     * (-1)".
     */
    public static String getStatusDescription(int status) {
        switch (status) {
            case STATUS_NORMAL: return "Normal";
            case STATUS_UPDATING: return "Actualizando";
            case STATUS_ERROR: return "Error";
            case STATUS_NO_PAPER: return "Sin papel";
            case STATUS_OVERHEAT: return "Sobrecalentamiento";
            case STATUS_COVER_OPEN: return "Tapa abierta";
            case STATUS_CUTTER_ERROR: return "Error de cuchilla";
            case STATUS_CUTTER_RECOVERED: return "Cuchilla recuperada";
            case STATUS_NO_PRINTER_DETECTED: return "Impresora no detectada";
            default: return "Desconocido (" + status + ")";
        }
    }

    /**
     * Uses the same priority as the print paths, Ext before Inner, so it names the channel that
     * the next job would use.
     */
    public String getActiveChannel() {
        if (hasExtPrinter()) return "ExtPrinterService (Kiosko/Escritorio)";
        if (hasInnerPrinter()) return "InnerPrinterManager (SDK Handheld)";
        return "Ninguno";
    }

    /**
     * The width is capped at 576 px on Ext and at 384 px otherwise, including when no channel is
     * connected. Narrower images are never enlarged, only copied at the same size.
     */
    private Bitmap scaleBitmapForPrinter(Bitmap bitmap) {
        if (bitmap == null) return null;
        int maxWidth;
        if (hasExtPrinter()) {
            maxWidth = 576;
        } else {
            maxWidth = 384;
        }
        float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
        int newWidth = Math.min(bitmap.getWidth(), maxWidth);
        // Example: an 800×400 image on Inner has ratio 0.5, so its width becomes 384 and its
        // height round(192.0) = 192.
        int newHeight = Math.round(newWidth * ratio);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private Bitmap addWhiteBackground(Bitmap bitmap) {
        if (bitmap == null) return null;
        // A new ARGB_8888 canvas is filled white before the image is drawn on it, so transparent
        // areas come out white.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return out;
    }

    /**
     * Assigned by registerPrinterReceiver and cleared to null by unregisterPrinterReceiver, so a
     * second unregister call does nothing.
     */
    private BroadcastReceiver printerReceiver;

    private void registerPrinterReceiver() {
        printerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                final String action = intent.getAction();
                int status;

                // The "less paper" action maps to the same code as out of paper. The OFLLINE
                // action, spelled as it stands, and any unknown action both map to -1.
                switch (action) {
                    case "com.sunmi.extprinterservice.NORMAL_ACTION":
                        status = STATUS_NORMAL;
                        break;
                    case "com.sunmi.extprinterservice.OUT_OF_PAPER_ACTION":
                        status = STATUS_NO_PAPER;
                        break;
                    case "com.sunmi.extprinterservice.COVER_OPEN_ACTION":
                        status = STATUS_COVER_OPEN;
                        break;
                    case "com.sunmi.extprinterservice.OFLLINE_ACTION":
                        status = -1;
                        break;
                    case "com.sunmi.extprinterservice.HOT_ACTION":
                        status = STATUS_OVERHEAT;
                        break;
                    case "com.sunmi.extprinterservice.LESS_OF_PAPER_ACTION":
                        status = STATUS_NO_PAPER;
                        break;
                    default:
                        status = -1;
                        break;
                }

                Log.d(TAG, "Broadcast printerReceiver -> status: " + status + " (" + getStatusDescription(status) + ")");
                // A broadcast overwrites the polled value, and the next poll overwrites it in
                // turn.
                printerStatusLiveData.postValue(status);
            }
        };

        // The filter lists the same six actions that the switch handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sunmi.extprinterservice.NORMAL_ACTION");
        filter.addAction("com.sunmi.extprinterservice.OFLLINE_ACTION");
        filter.addAction("com.sunmi.extprinterservice.COVER_OPEN_ACTION");
        filter.addAction("com.sunmi.extprinterservice.OUT_OF_PAPER_ACTION");
        filter.addAction("com.sunmi.extprinterservice.HOT_ACTION");
        filter.addAction("com.sunmi.extprinterservice.LESS_OF_PAPER_ACTION");

        // RECEIVER_EXPORTED lets broadcasts sent by the printer service's own package reach this
        // receiver. ContextCompat applies the flag correctly on every API level.
        ContextCompat.registerReceiver(context, printerReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void unregisterPrinterReceiver() {
        if (printerReceiver != null) {
            // unregisterReceiver throws for a receiver that is not registered. That exception is
            // swallowed, and the field is cleared either way.
            try { context.unregisterReceiver(printerReceiver); } catch (Exception ignored) {}
            printerReceiver = null;
        }
    }
}
