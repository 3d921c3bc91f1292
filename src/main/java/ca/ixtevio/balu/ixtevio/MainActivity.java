/*
 * Launcher activity that makes a new document folder at once and hands it to DetailedDocumentView.
 * It passes the path, a selected index of 0 and "new_doc" set to "yes" as extras. It then
 * finishes, so Back from the document does not return to an empty launcher screen.
 */
package ca.ixtevio.balu.ixtevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * The launcher: makes a new, empty document named by the date and opens it in
 * DetailedDocumentView, which then asks for a name.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DetailedDocumentView.getNewDocumentname() supplies the folder name. The folder is made
        // under IxteVio/.docs in external storage, along with any missing parent folders.
        File document = new File(Environment.getExternalStorageDirectory(), "IxteVio/.docs/" + DetailedDocumentView.getNewDocumentname());
        document.mkdirs();
        Intent intent = new Intent(this, DetailedDocumentView.class);
        intent.putExtra("doc_path", document.getPath());
        intent.putExtra("sel_inx", 0);
        // The "yes" value makes the document view open its Rename prompt on start, as the launcher
        // test checks.
        intent.putExtra("new_doc", "yes");
        startActivity(intent);
        finish();
    }
}
