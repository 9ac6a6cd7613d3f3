// Stand-in for the Zebra printer SDK, written for this app: a paired Bluetooth printer found by
// BluetoothDiscoverer.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinterBluetooth {
    /** The printer's Bluetooth MAC address. */
    public final String address;
    /** The printer's Bluetooth device name. */
    public final String friendlyName;

    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        this.address = address;
        this.friendlyName = friendlyName;
    }
}
