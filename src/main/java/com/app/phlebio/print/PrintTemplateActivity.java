/*
 * Prints, on the active Bluetooth printer, the template files named by the incoming intent. It
 * resolves each job name in the bundle list to its bundle, collects the file paths, and sends them
 * on a background thread. It then returns to the main thread to show the outcome, set the result
 * and finish. The activity shows no layout of its own; it only shows toasts.
 */
package com.app.phlebio.print;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Answers the action com.app.phlebio.action.PrintTemplate: sends the file of every job named in
 * the "zebra:bundle_list" extra to the active printer, then finishes with RESULT_OK, or with
 * RESULT_CANCELED when there is no active printer or a send fails.
 */
public class PrintTemplateActivity extends AppCompatActivity {
    private static final String TAG = "PrintTemplate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInstance goes through the application context, so this reads the same holder in which
        // the printer chooser set the active printer.
        final DiscoveredPrinterBluetooth printer = BluetoothStateHolder.getInstance(this).getActivePrinter();
        if (printer == null) {
            Toast.makeText(this, "No printer selected", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Each name in the list is the key of the extra that holds that job's bundle.
        final ArrayList<String> paths = new ArrayList<>();
        // With no list, or no matching bundles, paths stays empty; send still opens and closes the
        // connection and returns null, so RESULT_OK is reported.
        ArrayList<String> jobNames = getIntent().getStringArrayListExtra("zebra:bundle_list");
        if (jobNames != null) {
            for (String jobName : jobNames) {
                Bundle job = getIntent().getBundleExtra(jobName);
                if (job != null) {
                    paths.add(job.getString("zebra:template_file_path"));
                }
            }
        }

        Toast.makeText(this, "Printing on " + printer.friendlyName, Toast.LENGTH_SHORT).show();
        // The Bluetooth open and write block, so they run off the main thread; toasts, the result
        // and finish() go back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String error = send(printer.address, paths);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            Toast.makeText(PrintTemplateActivity.this, "Sent to printer", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                        } else {
                            Toast.makeText(PrintTemplateActivity.this, "Printing failed: " + error, Toast.LENGTH_LONG).show();
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    /** Sends each file over one connection; returns null when all were sent, else the error. */
    private String send(String macAddress, ArrayList<String> paths) {
        // All files go over one connection, in list order.
        BluetoothConnection connection = new BluetoothConnection(macAddress);
        try {
            connection.open();
            for (String path : paths) {
                connection.write(readFile(path));
            }
            return null;
        } catch (ConnectionException | IOException e) {
            // The first failing open, read or write stops the loop, so files written before it
            // stay printed and later ones are skipped.
            return e.getMessage();
        } finally {
            // Runs after success, after a failure, and also when open itself failed.
            try {
                connection.close();
            } catch (ConnectionException e) {
                Log.e(TAG, "close", e);
            }
        }
    }

    private byte[] readFile(String path) throws IOException {
        File file = new File(path);
        // The whole file is read into one array of its length; a missing file has length 0, and
        // the FileInputStream that follows throws FileNotFoundException, which send catches as an
        // IOException.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }
}
