// Stand-in for the Zebra printer SDK, written for this app: a connection to a printer over a
// Bluetooth RFCOMM (serial port profile) socket, through Android's own Bluetooth API.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String macAddress;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectionException("Bluetooth is not available on this device");
        }
        try {
            socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (IOException | SecurityException e) {
            throw new ConnectionException("Could not connect to " + macAddress + ": " + e.getMessage());
        }
    }

    public void write(byte[] data) throws ConnectionException {
        if (outputStream == null) {
            throw new ConnectionException("Connection is not open");
        }
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            throw new ConnectionException("Could not write to " + macAddress + ": " + e.getMessage());
        }
    }

    /** Closes the stream (the printer sees the end of the data) and then the socket. */
    public void close() throws ConnectionException {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            throw new ConnectionException("Could not close the connection to " + macAddress + ": " + e.getMessage());
        }
    }
}
