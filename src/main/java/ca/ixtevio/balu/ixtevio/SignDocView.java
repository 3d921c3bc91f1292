/*
 * Signing screen for one page image. It reuses the signature pad screen and puts the page, decoded
 * from the "doc_path" file uri, in a view under the pad. When Save is pressed, the overridden
 * saveSignature maps the drawn strokes onto the page bitmap, overwrites the page's JPEG in place
 * and sends a local "sign_save" broadcast. The parent then finishes the screen.
 */
package ca.ixtevio.balu.ixtevio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the page given as "doc_path" (a file:// uri) under the signature pad. Save draws the
 * signature onto the page where it was drawn on screen, writes the page's JPEG back and
 * broadcasts "sign_save".
 */
public class SignDocView extends SignatureViewContoller {

    private String pagePath;
    private Bitmap page;
    private ImageView pageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first, because the parent sets the layout that holds both the pad and
        // sign_page_image.
        super.onCreate(savedInstanceState);
        pagePath = Uri.parse(getIntent().getStringExtra("doc_path")).getPath();
        page = BitmapFactory.decodeFile(pagePath);
        pageView = findViewById(R.id.sign_page_image);
        pageView.setImageBitmap(page);
    }

    @Override
    void saveSignature() {
        // A mutable ARGB copy is needed for Canvas. The decoded page itself is left unchanged.
        Bitmap signed = page.copy(Bitmap.Config.ARGB_8888, true);
        // The pad lies over the page view, so the view's image matrix, inverted, maps the pad's
        // points onto the page's pixels.
        Matrix screenToPage = new Matrix();
        pageView.getImageMatrix().invert(screenToPage);
        // Only the pad's transparent bitmap is drawn, so the page pixels outside the strokes stay
        // the same.
        new Canvas(signed).drawBitmap(mSignaturePad.getTransparentSignatureBitmap(), screenToPage, null);
        // The page file is overwritten, so the signature becomes part of the page itself. Quality
        // 100 keeps JPEG loss as low as the format allows.
        try (FileOutputStream out = new FileOutputStream(pagePath)) {
            signed.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, "Failed to save Signature!", Toast.LENGTH_SHORT).show();
            // On a write failure, the return skips the broadcast. The parent's Save handler still
            // finishes the screen.
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("sign_save"));
    }
}
