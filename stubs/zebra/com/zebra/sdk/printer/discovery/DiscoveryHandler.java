// Stand-in for the Zebra printer SDK, written for this app: receives the results of
// BluetoothDiscoverer.findPrinters.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinterBluetooth printer);

    void discoveryFinished();

    void discoveryError(String message);
}
