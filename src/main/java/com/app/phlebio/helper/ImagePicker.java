/*
 * Single-shot picture picker. onCreate opens one chooser offering the gallery plus a camera entry.
 * onActivityResult decodes whichever answer came back into a bitmap, writes it as a cache JPEG,
 * reports both to the static picker and always finishes. Any read or decode failure ends in a
 * short toast and no callback.
 */
package com.app.phlebio.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Offers the camera or the gallery, saves the picture as a JPEG in the app's cache folder, hands
 * bitmap and path to {@link #picker}, then closes. Set picker before starting this activity.
 */
public class ImagePicker extends Activity {

    /**
     * Public and static: whoever set it last receives the result, and it stays set after this
     * activity finishes.
     */
    public static Picker picker;
    private static final int REQUEST_PICTURE = 2001;

    public interface Picker {
        void onImagePicked(Bitmap bitmap, String imagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated picker is already waiting for its result.
        if (savedInstanceState == null) {
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            Intent chooser = Intent.createChooser(gallery, "Take or choose a picture");
            // The camera intent appears as an extra chooser entry beside the gallery apps.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            startActivityForResult(chooser, REQUEST_PICTURE);
        }
    }

    /**
     * The gallery answers with the picture's Uri; the camera with a small bitmap in the "data"
     * extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling, or a missing result, skips straight to finish without a callback.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
            try {
                Bitmap bitmap;
                if (data.getData() != null) {
                    try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                        // decodeStream returns null for data that is not an image, and the check
                        // below catches that.
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                } else {
                    // Without a Uri, the result is taken to be the camera's bitmap;
                    // getParcelableExtra gives null if it is absent.
                    bitmap = data.getParcelableExtra("data");
                }
                if (bitmap == null) {
                    throw new IOException("No picture in the result");
                }
                // The name comes from the current time in milliseconds, so each pick writes a new
                // file and earlier ones stay in the cache.
                File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
                try (OutputStream output = new FileOutputStream(file)) {
                    // Quality 90 out of 100. The saved JPEG is a re-encode, so its size and detail
                    // may differ from the picked picture.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                }
                if (picker != null) {
                    // The bitmap passed on is the decoded one, not one read back from the file.
                    picker.onImagePicked(bitmap, file.getAbsolutePath());
                }
            } catch (IOException e) {
                Log.e("ImagePicker", e.toString());
                Toast.makeText(this, "Couldn't read the picture", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
