// Stand-in for the Zebra printer SDK, written for this app: a failure to open, write to or close
// a printer connection.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
