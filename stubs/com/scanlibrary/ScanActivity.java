// Stand-in for the scanner library's ScanActivity (camera and edge detection), which no registry
// here serves and which is not rebuilt: with "selectContent" 4 it asks the system camera for a
// picture, with 5 the system picker; it stores the picture in MediaStore and returns its content
// uri as "scannedResult", without cropping or edge detection.
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;

public class ScanActivity extends Activity {

    private static final int PICTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent ask = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (getIntent().getIntExtra("selectContent", 4) == 5) {
            ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        startActivityForResult(ask, PICTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(RESULT_CANCELED);
        if (resultCode == RESULT_OK && data != null) {
            try {
                // The picker answers with a uri, the camera (without EXTRA_OUTPUT) with a bitmap.
                Bitmap picture = data.getData() != null
                        ? MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData())
                        : (Bitmap) data.getParcelableExtra("data");
                String stored = MediaStore.Images.Media.insertImage(getContentResolver(), picture, "scan", null);
                setResult(RESULT_OK, new Intent().putExtra("scannedResult", Uri.parse(stored)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
