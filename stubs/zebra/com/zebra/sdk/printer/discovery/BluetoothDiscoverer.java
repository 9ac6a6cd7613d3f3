// Stand-in for the Zebra printer SDK, written for this app: finds printers among the devices
// paired with the phone, through Android's own Bluetooth API.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.Set;

public class BluetoothDiscoverer {

    /**
     * Returns at once; on the main thread it then reports each paired device to the handler and
     * finishes, or reports an error when Bluetooth is missing, off or not permitted.
     */
    public static void findPrinters(Context context, final DiscoveryHandler handler) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    handler.discoveryError("Bluetooth is not available on this device");
                    return;
                }
                if (!adapter.isEnabled()) {
                    handler.discoveryError("Bluetooth is turned off");
                    return;
                }
                Set<BluetoothDevice> devices;
                try {
                    devices = adapter.getBondedDevices();
                } catch (SecurityException e) {
                    handler.discoveryError("Bluetooth permission denied");
                    return;
                }
                if (devices != null) {
                    for (BluetoothDevice device : devices) {
                        handler.foundPrinter(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
                    }
                }
                handler.discoveryFinished();
            }
        });
    }
}
