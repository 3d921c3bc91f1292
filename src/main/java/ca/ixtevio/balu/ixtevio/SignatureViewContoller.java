/*
 * Activity holding a signature pad with Clear and Save buttons. Save calls saveSignature and then
 * always finishes, whether or not the write worked. By default the signature is written as a
 * timestamped PNG with a transparent background. SignDocView overrides saveSignature to draw onto
 * a page instead, which is why the pad field is protected and the method is overridable.
 */
package ca.ixtevio.balu.ixtevio;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user draw a signature; Clear empties the pad, Save writes it on a transparent
 * background as a PNG file in <external storage>/IxteVio/ and closes the screen.
 */
public class SignatureViewContoller extends AppCompatActivity {

    /**
     * Protected so that SignDocView can read the drawn strokes.
     */
    protected SignaturePad mSignaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        mSignaturePad = findViewById(R.id.signature_pad);
        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSignature();
                // Runs after saveSignature in every case, including a failed save.
                finish();
            }
        });
    }

    /**
     * Package-private and not final. SignDocView replaces it, and the Save button reaches
     * whichever version the running class has.
     */
    void saveSignature() {
        File dir = new File(Environment.getExternalStorageDirectory(), "IxteVio");
        // Creates the IxteVio folder if it is missing. If it fails, the stream below throws and
        // the failure toast is shown.
        dir.mkdirs();
        // The millisecond timestamp gives each save its own file name.
        File signature = new File(dir, "Signature_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(signature)) {
            // PNG keeps the alpha channel, so areas without strokes stay transparent.
            mSignaturePad.getTransparentSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(this, "Signature Saved", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "Failed to save Signature!", Toast.LENGTH_SHORT).show();
        }
    }
}
