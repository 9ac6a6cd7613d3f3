/*
 * Copies one user-chosen document into the cache folder and reports it. onCreate opens the system
 * chooser once. onActivityResult streams the chosen content into a cache file named by getFileName
 * and passes a one-element list to the static listener. It then finishes whether or not the copy
 * worked. Because the listener is static, it must be set before this activity starts, and it stays
 * set until it is replaced.
 */
package com.app.phlebio.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user choose a file, copies it into the app's cache folder under its own name and hands
 * that copy to the listener set with {@link #setOnFilePickListener}, then closes. The "filter"
 * extra is a MIME type; "file" (or none) allows any file.
 */
public class FileSelectionActivity extends Activity {

    /**
     * Shared by every instance. A later setOnFilePickListener call replaces the earlier listener,
     * and a null listener means a successful copy goes unreported.
     */
    private static FilePicker filePicker;
    /**
     * Matches the chooser's answer in onActivityResult. An answer with any other request code goes
     * straight to finish.
     */
    private static final int REQUEST_FILE = 2002;

    public interface FilePicker {
        void onFilesSelected(ArrayList<File> resultFileList);
    }

    public static void setOnFilePickListener(FilePicker picker) {
        filePicker = picker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen is already waiting for its result.
        if (savedInstanceState == null) {
            String filter = getIntent().getStringExtra("filter");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(filter == null || filter.equals("file") ? "*/*" : filter);
            startActivityForResult(Intent.createChooser(intent, "Choose a file"), REQUEST_FILE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick falls through to finish, with no listener call and no message.
        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // A cache file with the same name is overwritten, because FileOutputStream truncates
            // it.
            File file = new File(getCacheDir(), getFileName(uri));
            try (InputStream input = getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(file)) {
                // openInputStream may return null. Turning that into an IOException sends it to
                // the same toast as a read failure.
                if (input == null) {
                    throw new IOException("Cannot open " + uri);
                }
                // Copies in 8 KB chunks until read returns -1. Only the bytes actually read are
                // written from each chunk, since the last chunk is usually partial.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // The list always holds exactly this one file.
                ArrayList<File> files = new ArrayList<>();
                files.add(file);
                if (filePicker != null) {
                    filePicker.onFilesSelected(files);
                }
            } catch (IOException e) {
                Log.e("FileSelection", e.toString());
                Toast.makeText(this, "Couldn't read the file", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs on every path, so the activity never stays open after the chooser answers.
        finish();
    }

    /** The name the provider gives, else the last part of the Uri's path. */
    private String getFileName(Uri uri) {
        // Asks the provider only for its display-name column. A null cursor, no row or a null name
        // falls back to the Uri's path.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // getName keeps only the last path part, so a name like "a/b.pdf" becomes "b.pdf"
                // and the copy lands directly in the cache folder.
                return new File(cursor.getString(0)).getName();
            }
        }
        // String.valueOf turns a null last segment into the text "null", so a name is always
        // produced.
        return new File(String.valueOf(uri.getLastPathSegment())).getName();
    }
}
