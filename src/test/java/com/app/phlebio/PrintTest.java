/*
 * Follows the printing path. A print control downloads the label file and starts PrintActivity
 * with the file's "path". PrintActivity discovers bonded Bluetooth printers, lets the user choose
 * one, and hands the job to PrintTemplateActivity, which writes the bytes to the printer's socket.
 * printFrom and label are static so that other test classes can print from their own screens.
 * Storage must be granted first, and the Bluetooth adapter is set up before PrintActivity is
 * built, because discovery runs as soon as it starts.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.app.phlebio.activity.OrderDetailActivity;
import com.app.phlebio.activity.OrdersActivity;
import com.app.phlebio.activity.PatientsActivity;
import com.app.phlebio.activity.PrintActivity;
import com.app.phlebio.print.PrintTemplateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A print control downloads the label (ZPL) file and opens PrintActivity, which sends it
 * to the chosen paired Bluetooth printer. Each test runs in a new application, so the app's
 * BluetoothStateHolder starts without printers.
 */
public class PrintTest extends AppTestBase {

    /** Taps the control, then returns the PrintActivity intent that the download started. */
    static Intent printFrom(Activity screen, android.view.View control) {
        // peekNextStartedActivity leaves the intent in place, so the wait does not consume it. The
        // download runs asynchronously, and the intent appears only once it has finished.
        control.performClick();
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent print = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        return print;
    }

    /** The label file's text. */
    static String label(Intent print) throws Exception {
        // This reads the downloaded file from the intent's "path" extra as UTF-8. It only works
        // after printFrom has returned, because by then the file has been written.
        return new String(Files.readAllBytes(new File(print.getStringExtra("path")).toPath()), "UTF-8");
    }

    static String label(Activity screen, android.view.View control) throws Exception {
        return label(printFrom(screen, control));
    }

    /**
     * Without this grant, a print control asks for the storage permission with request code 111
     * and downloads nothing, as deniedStoragePermissionShowsAnAlert shows.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void printOnAnOrderSendsItsLabelToTheChosenPrinter() throws Exception {
        // The adapter is enabled and given a single named bonded device. Discovery can then report
        // exactly one printer, and the chooser can list it by name.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("ZQ520");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
        grantStorage();
        OrdersActivity orders = OrdersByStatusTest.open("3", "In Route(2)");
        Intent start = printFrom(orders, OrdersByStatusTest.row(orders, 0).findViewById(R.id.imgPrint));
        // Robolectric records started activities but does not launch them, so PrintActivity is
        // built by hand from the captured intent.
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, start).setup().get();
        OrderDetailTest.idle();
        assertEquals("Discovery finished, 1 printers found", ((TextView) print.findViewById(R.id.active_printer)).getText());
        print.findViewById(R.id.view_printers).performClick();
        // The chooser is the latest AlertDialog; its first list row holds the bonded device's
        // name.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        OrderDetailTest.idle();
        assertEquals("ZQ520", texts(chooser.getListView().getChildAt(0)).get(0));
        shadowOf(chooser).clickOnItem(0);
        OrderDetailTest.idle();

        // The job leaves as an activity started for result, resolved through the package manager
        // to find the activity that handles it.
        Intent sent = shadowOf(print).getNextStartedActivityForResult().intent;
        assertEquals(PrintTemplateActivity.class.getName(),
                print.getPackageManager().resolveActivity(sent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        PrintTemplateActivity template = Robolectric.buildActivity(PrintTemplateActivity.class, sent).setup().get();
        // PrintTemplateActivity finishes by itself after sending, and the test checks that it
        // reports RESULT_OK.
        waitUntil(template::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(template).getResultCode());
        // The test asks for a socket to the same device and service UUID and reads the shadow's
        // output sink to get the bytes that were written.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        String received = new String(shadowOf(socket).getOutputStreamSink().readAllBytes(), "UTF-8");
        // The printer must receive exactly the downloaded file: a ZPL document that starts with
        // ^XA and carries order PH-1006 with its tests.
        assertEquals(label(start), received);
        assertTrue(received, received.startsWith("^XA") && received.contains("^FDPH-1006^FS") && received.contains("CBC, PT-INR"));
    }

    @Test
    public void orderDetailsLabTestAndPatientPrintControlsOpenPrintingWithTheirLabels() throws Exception {
        grantStorage();
        OrderDetailActivity details = OrderDetailTest.open("1006", 3);
        // The order-level print control's label lists all of the order's tests in one field.
        assertTrue(label(details, details.findViewById(R.id.layoutPrint)).contains("^FDCBC, PT-INR^FS"));
        ListView tests = details.findViewById(R.id.listBars);
        // The print control on lab-test row 1 prints that single test, PT-INR, together with the
        // order number.
        String labTest = label(details, tests.getChildAt(1).findViewById(R.id.imgPrint));
        assertTrue(labTest, labTest.contains("^FDPH-1006^FS") && labTest.contains("^FDPT-INR^FS"));

        // The patients screen is started from the details activity, and the session that
        // OrderDetailTest.open logged in is still in use.
        Intent intent = new Intent(details, PatientsActivity.class).putExtra("clientID", "101");
        PatientsActivity patients = Robolectric.buildActivity(PatientsActivity.class, intent).setup().get();
        ListView rows = patients.findViewById(R.id.listPatients);
        waitUntil(() -> rows.getChildCount() == 2);
        // A patient-level print combines all of that patient's orders, here PH-1001 and PH-1002.
        String patient = label(patients, rows.getChildAt(0).findViewById(R.id.layoutPrint));
        assertTrue(patient, patient.contains("^FDPH-1001^FS") && patient.contains("^FDPH-1002^FS"));
    }

    @Test
    public void deniedStoragePermissionShowsAnAlert() {
        OrderDetailActivity details = OrderDetailTest.open("1006", 3);
        details.findViewById(R.id.layoutPrint).performClick();
        // No storage grant was given, so the tap requests the permission under code 111. The
        // denial is then fed back by hand, since Robolectric answers no permission prompt.
        assertEquals(111, shadowOf(details).getLastRequestedPermission().requestCode);
        details.onRequestPermissionsResult(111, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        dialogWith("You need to allow Write Storage Permission");
    }

    @Test
    public void bluetoothOffShowsTheDiscoveryError() {
        // With Bluetooth off, discovery fails. The screen shows that no printers were found, and
        // its status line ends with the reason.
        BluetoothAdapter.getDefaultAdapter().disable();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class).putExtra("path", "/x.zpl");
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, start).setup().get();
        OrderDetailTest.idle();
        assertEquals("No printers were found!", ((TextView) print.findViewById(R.id.connect_human_text)).getText());
        assertTrue(((TextView) print.findViewById(R.id.active_printer)).getText().toString().endsWith("Bluetooth is turned off"));
    }
}
