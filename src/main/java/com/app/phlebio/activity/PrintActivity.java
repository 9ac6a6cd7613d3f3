/*
 * Shows the Bluetooth printer state, lets the user pick a discovered printer, and then starts a
 * template print job. onResume registers with BluetoothStateHolder, which hands back the holder
 * through attachStateHolder, and onPause unregisters. Each onBluetoothStateUpdate refreshes the
 * status text and can open the picker. Choosing a printer makes it the active printer and calls
 * printZplTemplate, which starts an activity for the PrintTemplate action with one job bundle.
 * springloadDiscoveryResult records that the picker should open by itself once discovery finishes.
 */
package com.app.phlebio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.phlebio.R;
import com.app.phlebio.print.BluetoothStateHolder;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import java.util.ArrayList;

public class PrintActivity extends AppCompatActivity implements BluetoothStateHolder.BluetoothStateListener {
    /**
     * Intent extra key. When true, the activity finishes with RESULT_OK as soon as the holder
     * reports an active printer.
     */
    public final static String RETURN_WHEN_SELECTED = "return_on_select";
    /**
     * Null until attachStateHolder runs from the registration in onResume. The click handlers set
     * up in onCreate rely on that having happened before they fire.
     */
    BluetoothStateHolder bluetoothService;

    boolean returnWhenSelected;
    /**
     * Armed by "scan again" and by onResume in return mode. Cleared each time the picker opens, so
     * one request opens it at most once.
     */
    boolean springloadDiscoveryResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        Intent intent = getIntent();
        this.returnWhenSelected = intent.getBooleanExtra(RETURN_WHEN_SELECTED, false);

        findViewById(R.id.connect_btn_scan_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Arming first means the state update that ends this scan opens the picker.
                springloadDiscoveryResult = true;
                bluetoothService.startBluetoothDiscovery();
            }
        });

        findViewById(R.id.view_printers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual open shows whatever list exists now, even mid-discovery or empty.
                launchPrinterSelect(bluetoothService.getDiscoveredPrinters());
            }
        });


    }

    private void launchPrinterSelect(final ArrayList<DiscoveredPrinterBluetooth> printers) {
        // Cleared before the finishing check, so even a skipped dialog disarms the flag.
        springloadDiscoveryResult = false;
        // Skips showing a dialog on a window that is going away.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The resource id -1 is never inflated, because getView is overridden and inflates its own
        // row layout, reusing convertView when given.
        ListAdapter adapter = new ArrayAdapter<DiscoveredPrinterBluetooth>(this, -1, printers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                DiscoveredPrinterBluetooth item = getItem(position);
                if (convertView == null) {
                    convertView = View.inflate(PrintActivity.this, R.layout.component_printer_display, null);
                }

                ((TextView) convertView.findViewById(R.id.printer_name)).setText(item.friendlyName);
                ((TextView) convertView.findViewById(R.id.printer_address)).setText(item.address);
                return convertView;
            }
        };
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // `which` indexes the same list that backs the adapter.
                bluetoothService.setActivePrinter(printers.get(which));
                Toast.makeText(PrintActivity.this, "Printer Selected", Toast.LENGTH_SHORT).show();
                printZplTemplate();
            }
        });
        builder.setTitle("Choose Printer");
        builder.show();
    }

    private void printZplTemplate() {
        // The template path comes from the launching intent. A missing or empty path only shows
        // the error toast.
        String path = getIntent().getStringExtra("path");
        if (!TextUtils.isEmpty(path)) {
            Toast.makeText(this, path, Toast.LENGTH_SHORT).show();
            Intent i = new Intent("com.app.phlebio.action.PrintTemplate");

            ArrayList<String> jobs = new ArrayList<String>();
            // The bundle list names the extra keys that hold jobs. Here it names one key, and the
            // job bundle is stored under that same key.
            final String singleJobTag = "single_job";
            jobs.add(singleJobTag);
            i.putExtra("zebra:bundle_list", jobs);
            i.putExtra(singleJobTag, getSinglePrintJob(path));
            startActivityForResult(i, 1001);
        } else {
            Toast.makeText(this, "Incorrect ZPL file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The merge values are copied flat into the job bundle with putAll, so they sit beside the
     * zebra: keys rather than in a nested bundle. Their values are fixed strings here.
     */
    public Bundle getSinglePrintJob(String path) {
        Bundle job = new Bundle();

        job.putString("zebra:template_file_path", path);
        job.putString("zebra:print_job_title", "Print");

        Bundle mergeProperties = new Bundle();
        mergeProperties.putString("barcode_data", "data");
        mergeProperties.putString("text_data", "fdsa");

        job.putAll(mergeProperties);

        return job;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Re-armed on every resume in return mode, so results that finished while paused can still
        // open the picker.
        springloadDiscoveryResult = this.returnWhenSelected;
        // Must come before any bluetoothService use below, since attaching is what assigns the
        // field.
        BluetoothStateHolder.attachContextListener(this, this);
        // In return mode, an existing active printer finishes the activity at once without showing
        // anything.
        if (bluetoothService.getActivePrinter() != null && this.returnWhenSelected) {
            done();
        } else if (!bluetoothService.inDiscovery()) {
            updateCurrentPrinterView();

            // Discovery already ended, so no further update will arrive to open the picker. The
            // stored results are used now, if there are any.
            if (springloadDiscoveryResult) {
                ArrayList<DiscoveredPrinterBluetooth> result = bluetoothService.getDiscoveredPrinters();
                if (result.size() > 0) {
                    launchPrinterSelect(result);
                }
            }
        }

    }

    /**
     * The status line is picked by priority: active printer, finished discovery, search for a
     * default id, then plain search. For example, with no active printer, discovery done and 3
     * printers found, it reads "Discovery finished, 3 printers found".
     */
    private void updateCurrentPrinterView() {
        if (isFinishing()) {
            return;
        }
        //Get all of the views we will need
        ProgressBar connectProgressBar = findViewById(R.id.connect_progress_bar);
        TextView activePrinterView = findViewById(R.id.active_printer);
        TextView humanText = findViewById(R.id.connect_human_text);
        Button scanAgain = findViewById(R.id.connect_btn_scan_again);

        String text = "";


        if (bluetoothService.getActivePrinter() != null) {

            text = "Connected Printer: " + bluetoothService.getActivePrinter().friendlyName;

            humanText.setText("Printer connected....");
            connectProgressBar.setVisibility(View.GONE);
        } else if (!bluetoothService.inDiscovery()) {

            if (bluetoothService.getDiscoveredPrinters().size() == 0) {
                text = "No printers found!.";
                humanText.setText("No printers were found!");
            } else {
                text = "Discovery finished, " + bluetoothService.getDiscoveredPrinters().size() + " printers found";
                humanText.setText("Choose a printer from the list");
            }

        } else if (bluetoothService.getDefaultPrinterId() != null) {

            text = "Searching for default printer: " + bluetoothService.getDefaultPrinterId();
            humanText.setText("Reconnecting to printer...");
        } else {
            humanText.setText("Searching...");
            text = "Searching for bluetooth printers...";
        }
        // The error is appended whichever branch above set the text.
        if (bluetoothService.getDiscoveryErrorMessage() != null) {
            text += "\n\nError during discovery: \n" + bluetoothService.getDiscoveryErrorMessage();
        }
        activePrinterView.setText(text);

        // The progress bar and the scan button are shown in turn, never both.
        if (!bluetoothService.inDiscovery()) {
            //Discovery is over
            connectProgressBar.setVisibility(View.GONE);
            scanAgain.setVisibility(View.VISIBLE);
        } else {
            connectProgressBar.setVisibility(View.VISIBLE);
            scanAgain.setVisibility(View.GONE);
        }
    }


    @Override
    public void attachStateHolder(BluetoothStateHolder service) {
        this.bluetoothService = service;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with attachContextListener in onResume, so a paused activity receives no updates.
        bluetoothService.detachStateListener(this);
    }


    private void done() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBluetoothStateUpdate() {
        if (isFinishing()) {
            return;
        }

        if (bluetoothService.getActivePrinter() != null && this.returnWhenSelected) {
            //printer connected and requested to return, then return that the user selected
            done();
        } else if (springloadDiscoveryResult && !bluetoothService.inDiscovery()) {

            // If this fails, launchPrinterSelect is not called, so the flag stays armed for a
            // later update.
            if (bluetoothService.getActivePrinter() == null && !bluetoothService.getDiscoveredPrinters().isEmpty()) {
                launchPrinterSelect(bluetoothService.getDiscoveredPrinters());
            }
        }


        // Also runs after done(). It then returns early because finish() makes isFinishing true.
        updateCurrentPrinterView();

    }


}
