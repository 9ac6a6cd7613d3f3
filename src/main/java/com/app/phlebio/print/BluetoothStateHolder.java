/*
 * Keeps one shared record of printer discovery and of the chosen printer for every screen of the
 * application. Screens register through attachContextListener, and the first registration starts a
 * discovery. Each discovery empties the found list, and the SDK's callbacks are re-posted to the
 * main looper, where they add printers, end the run or record an error. Every change calls each
 * listener's onBluetoothStateUpdate. The chosen printer's address lives in private
 * SharedPreferences, so a printer found with that address becomes active again in a later run.
 */
package com.app.phlebio.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;

/**
 * The app's printer state: the printers the last Bluetooth discovery found, whether one is
 * running, its error, and the active printer. The chosen printer's address is kept as the default
 * and that printer becomes active again when a discovery finds it. Listeners hear of every change
 * on the main thread.
 */
public class BluetoothStateHolder {
    private static final String PREFS_NAME = "bluetooth_printer";
    private static final String KEY_DEFAULT_PRINTER = "default_printer_address";

    /**
     * Replaced whenever getInstance sees a different application context, which drops the old
     * holder's listeners and found printers.
     */
    private static BluetoothStateHolder instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<BluetoothStateListener> listeners = new ArrayList<>();
    private final ArrayList<DiscoveredPrinterBluetooth> discoveredPrinters = new ArrayList<>();
    private DiscoveredPrinterBluetooth activePrinter;
    private boolean inDiscovery = false;
    /**
     * Unlike inDiscovery, this never goes back to false, so only the very first attach starts a
     * discovery on its own.
     */
    private boolean discoveryStarted = false;
    /**
     * Null unless the last run ended in discoveryError; it is reset when a new run starts.
     */
    private String discoveryErrorMessage;

    public interface BluetoothStateListener {
        void attachStateHolder(BluetoothStateHolder holder);

        void onBluetoothStateUpdate();
    }

    private BluetoothStateHolder(Context context) {
        this.context = context;
    }

    /** The holder of this application (a new one when the application object changes). */
    public static BluetoothStateHolder getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // This compares references, so only the same application object reuses the holder.
        if (instance == null || instance.context != appContext) {
            instance = new BluetoothStateHolder(appContext);
        }
        return instance;
    }

    /**
     * Registers the listener and hands it the holder at once; the first listener also starts the
     * first discovery.
     */
    public static void attachContextListener(Context context, BluetoothStateListener listener) {
        BluetoothStateHolder holder = getInstance(context);
        // Registering the same listener twice leaves a single entry, so it is not told twice per
        // change.
        if (!holder.listeners.contains(listener)) {
            holder.listeners.add(listener);
        }
        // The holder is handed over even when the listener was already registered.
        listener.attachStateHolder(holder);
        if (!holder.discoveryStarted) {
            holder.startBluetoothDiscovery();
        }
    }

    public void detachStateListener(BluetoothStateListener listener) {
        listeners.remove(listener);
    }

    public void startBluetoothDiscovery() {
        discoveryStarted = true;
        // activePrinter is not cleared here, so a printer chosen earlier stays active even if this
        // run does not find it.
        discoveredPrinters.clear();
        discoveryErrorMessage = null;
        inDiscovery = true;
        // Listeners first see an empty list with inDiscovery true, before any result arrives.
        notifyListeners();

        // Each callback is re-posted to the main looper, so the list and flags change on the same
        // thread on which listeners are told.
        BluetoothDiscoverer.findPrinters(context, new DiscoveryHandler() {
            @Override
            public void foundPrinter(final DiscoveredPrinterBluetooth printer) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        discoveredPrinters.add(printer);
                        // When no default is stored, the stored id is null and equals(null) is
                        // false, so no found printer becomes active on its own.
                        if (printer.address.equals(getDefaultPrinterId())) {
                            activePrinter = printer;
                        }
                        notifyListeners();
                    }
                });
            }

            @Override
            public void discoveryFinished() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The found list is kept after the run ends; only the next start clears
                        // it.
                        inDiscovery = false;
                        notifyListeners();
                    }
                });
            }

            @Override
            public void discoveryError(final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error also ends the run, so listeners can tell a failure from a
                        // finished run by the non-null message.
                        discoveryErrorMessage = message;
                        inDiscovery = false;
                        notifyListeners();
                    }
                });
            }
        });
    }

    /** A copy, so a list handed to a chooser stays as it was when a new discovery starts. */
    public ArrayList<DiscoveredPrinterBluetooth> getDiscoveredPrinters() {
        return new ArrayList<>(discoveredPrinters);
    }

    public boolean inDiscovery() {
        return inDiscovery;
    }

    public DiscoveredPrinterBluetooth getActivePrinter() {
        return activePrinter;
    }

    /** Makes the printer active and remembers its address as the default printer. */
    public void setActivePrinter(DiscoveredPrinterBluetooth printer) {
        activePrinter = printer;
        // apply() writes to disk later, but it updates the in-memory preferences at once, so
        // getDefaultPrinterId returns the new address right away.
        getPreferences().edit().putString(KEY_DEFAULT_PRINTER, printer.address).apply();
        notifyListeners();
    }

    public String getDefaultPrinterId() {
        // Null until a printer has been chosen once.
        return getPreferences().getString(KEY_DEFAULT_PRINTER, null);
    }

    public String getDiscoveryErrorMessage() {
        return discoveryErrorMessage;
    }

    private SharedPreferences getPreferences() {
        // The file is private to the app and is shared by setActivePrinter and
        // getDefaultPrinterId.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void notifyListeners() {
        // A copy, so a listener may detach itself while being told.
        for (BluetoothStateListener listener : new ArrayList<>(listeners)) {
            listener.onBluetoothStateUpdate();
        }
    }
}
