/*
 * Shows one scanned document as a grid of pages and lets the user add, view, share, sign, delete,
 * reorder and copy pages, rename or delete the whole document, and export it as a PDF. The
 * document is a directory of JPEG pages named by 1-based number. A new page takes the next number,
 * deleting a page renames the later ones down by one, and reordering swaps the contents of two
 * files. The adapter's pagePaths list is the shared state: most actions change files under
 * Documentpath and then either edit that list or rebuild it from disk with
 * getbitmapsFromDocumentPath, followed by notifyDataSetChanged. Changes that affect other screens
 * go out as local broadcasts named "delete_doc", "name_updated" and "reload", and a "sign_save"
 * broadcast is received while the activity lives.
 */
package ca.ixtevio.balu.ixtevio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.scanlibrary.ScanActivity;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The activity expects a "doc_path" extra naming the document directory. The "sel_inx" and
 * "new_doc" extras are optional.
 */
public class DetailedDocumentView extends AppCompatActivity{

    /**
     * Path of the document's directory. It changes on rename, and every page path and new page
     * file is built from it.
     */
    public String Documentpath;
    /**
     * Position of this document in the caller's list, read from "sel_inx" with a default of 0, and
     * sent back in the "name_updated" broadcast.
     */
    public int SelectedDocIndex = -1;
    private String[] paths;
    private SignaturePad mSignaturePad;
    /**
     * Index of the page that the full-screen viewer reports as shown. Share and Sign read it, and
     * only the viewer's change listener sets it.
     */
    public int current_viewed_page = 0;
    public String DocumentName;
    public Boolean new_doc = false;
    /**
     * Named like its class. Inside this class, DocImageListAdapter.pagePaths resolves to this
     * field, because Java lets a variable obscure a type with the same name.
     */
    private DocImageListAdapter DocImageListAdapter;
    private RecyclerView documentImagesGrid;
    private GridLayoutManager layoutManager;
    /**
     * The full-screen viewer opened last, kept so the "sign_save" receiver can close it.
     */
    private ImageViewer Active_ImageDetail_view;
    /**
     * One request code serves both the camera and the media scan, so onActivityResult handles
     * their results the same way.
     */
    private static final int REQUEST_CODE = 99;
    private Intent intent;
    private AdView adMainBanner;
    /**
     * Characters rejected in a new document name, because the name becomes the name of a directory
     * on disk.
     */
    private static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs TopExceptionHandler as the default handler for uncaught exceptions on every
        // thread of the process, not only this activity.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Fresco has to be initialized before the image viewer or the image pipeline cleared by
        // the receiver is used.
        Fresco.initialize(this);
        setContentView(R.layout.activity_detailed_document_view);

        adMainBanner = findViewById(R.id.dt_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adMainBanner.loadAd(adRequest);

        Intent resultIntent = getIntent();
        // doc_path is required, because new File(null) throws NullPointerException when the extra
        // is missing.
        Documentpath = resultIntent.getStringExtra("doc_path");
        SelectedDocIndex = resultIntent.getIntExtra("sel_inx", 0);
        File temfile = new File(Documentpath);
        // The last segment of the directory path serves as the document name and the screen title.
        DocumentName = temfile.getName();
        this.setTitle(DocumentName);

        this.documentImagesGrid = this.findViewById(R.id.DetailedDocumentGrid);
        this.documentImagesGrid.setHasFixedSize(true);
        this.DocImageListAdapter = new DocImageListAdapter(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screen size in inches comes from pixels divided by dpi, and an int divided by a float
        // gives a float. Example: 1080 by 2160 pixels at 400 dpi gives 2.7 by 5.4 inches, a
        // diagonal of about 6.04, so the grid keeps 2 columns. A diagonal of 6.5 inches or more
        // gives 3 columns.
        float yInches= dm.heightPixels/dm.ydpi;
        float xInches= dm.widthPixels/dm.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        int column_count = 2;

        if (diagonalInches >= 6.5){ column_count = 3; }

        layoutManager = new GridLayoutManager(this,column_count);
        this.documentImagesGrid.setAdapter(this.DocImageListAdapter);
        this.documentImagesGrid.setLayoutManager(layoutManager);

        // One listener handles both taps and long presses on the grid tiles.
        this.documentImagesGrid.addOnItemTouchListener(new RecyclerItemClickListener(this, this.documentImagesGrid ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, final int position) {
                System.out.println(position);

               // A tap one past the last page index opens the scanner to add a page. Any other tap
               // opens the full-screen viewer at that page.
               if(position == DocImageListAdapter.pagePaths.size()){
                   //select from camera
                   CallCameraIntend();
                } else {

                   final List<String> localpathforLib = new ArrayList<String>();
                   for (final String path : DocImageListAdapter.pagePaths) {
                       localpathforLib.add("file://" + path);
                   }

                   // The overlay drawn over the viewer holds two buttons, each with weight 1, so
                   // they split the width equally.
                   LinearLayout layout_menu = new LinearLayout(DetailedDocumentView.this);
                   layout_menu.setOrientation(LinearLayout.HORIZONTAL);

                   Button share_button = new Button(DetailedDocumentView.this);
                   share_button.setText("Share");
                   share_button.setTextColor(Color.WHITE);
                   share_button.setBackgroundColor(getResources().getColor(R.color.bottom_background_color) );
                   share_button.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           System.out.println("Share button Pressed..");
                           // Uses current_viewed_page, which the change listener updates as the
                           // user swipes.
                           sharePressed(DocImageListAdapter.pagePaths.get(current_viewed_page));
                       }
                   });
                   LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,1);
                   layoutParams1.setMargins(5,5,5,5);
                   share_button.setLayoutParams(layoutParams1);
                   layout_menu.addView(share_button);

                   Button sign_button = new Button(DetailedDocumentView.this);
                   sign_button.setText("Sign");
                   sign_button.setTextColor(Color.WHITE);
                   sign_button.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
                   sign_button.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           System.out.println("SignButton  Pressed..");
                           Intent signitView = new Intent(DetailedDocumentView.this, SignDocView.class);
                           // Sign, like Share, acts on the page currently on screen.
                           signitView.putExtra("doc_path",localpathforLib.get(current_viewed_page));
                           startActivity(signitView);
                       }
                   });
                   LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,1);
                   layoutParams2.setMargins(5,5,5,5);
                   sign_button.setLayoutParams(layoutParams2);
                   layout_menu.addView(sign_button);

                   // Kept in the paths field. The viewer opens at the tapped position, allows
                   // zooming, and closes on a swipe.
                   paths = localpathforLib.toArray(new String[0]);
                   Active_ImageDetail_view = new ImageViewer.Builder<>(DetailedDocumentView.this, paths)
                           .setStartPosition(position)
                           .hideStatusBar(false)
                           .allowZooming(true)
                           .setOverlayView(layout_menu)
                           .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                               @Override
                               public void onImageChange(int position) {
                                   System.out.println(position);
                                   // Keeps the index that Share and Sign act on.
                                   current_viewed_page = position;
                               }
                           })
                           .allowSwipeToDismiss(true)
                           .show();
               }
            }

            @Override public void onLongItemClick(View view, final int position) {
                // Long presses act only on page tiles. The add tile at index pagePaths.size() is
                // ignored.
                if(position < DocImageListAdapter.pagePaths.size()){
                     shakeItBaby();
                     // The index of the chosen option selects the case in the switch below: 0
                     // deletes, 1 copies, 2 moves up, 3 moves down.
                     String[] ACTION_OPTIONS = new String[] {"Delete", "Copy to", "Move Up", "Move Down"};
                     AlertDialog.Builder builder = new AlertDialog.Builder(DetailedDocumentView.this);
                     builder.setTitle("Action on page  " + (position+1) );
                     builder.setItems(ACTION_OPTIONS, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0: DeletePage(position) ; break;
                                    case 1:
                                        // The options dialog is closed before the folder chooser
                                        // opens.
                                        dialog.cancel();
                                        copytoAnotherDoc(position);
                                        break;
                                    case 2: moveUp(position);
                                        break;
                                    case 3: moveDown(position);
                                        break;
                                 }
                           }
                     });
                     builder.create().show();
                }
            }
        }));

        // Loads the pages from disk in the order that getbitmapsFromDocumentPath sorts them.
        DocImageListAdapter.pagePaths  = getbitmapsFromDocumentPath(Documentpath);


        try{
             // getStringExtra gives null when the extra is absent, and calling equals on null
             // throws into the empty catch, so the rename prompt shows only for the value "yes".
             String status_result = resultIntent.getStringExtra("new_doc");
             if (status_result.equals("yes")) {
                 AlertDialog.Builder alert = new AlertDialog.Builder(this);
                 final  EditText edittext = new EditText(this);
                 edittext.setText(DocumentName, TextView.BufferType.EDITABLE);
                 alert.setTitle("Rename");
                 alert.setView(edittext);
                 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         String new_name = edittext.getText().toString();
                         boolean isValid = true;
                         // Checks each illegal character in turn and stops with a toast at the
                         // first one found. Example: "a:b" fails on ':' and nothing is renamed.
                         for (char c: ILLEGAL_CHARACTERS) {
                             if (new_name.contains(String.valueOf(c))) {
                                 isValid = false;
                             }
                             if (isValid == false){
                                 Toast.makeText(DetailedDocumentView.this, "Invaild Document Name, Please Use Another Name", Toast.LENGTH_LONG).show();
                                 return;
                             }
                         }

                         File temfile = new File(Documentpath);
                         // The new directory stays under the same parent, so a rename never moves
                         // the document elsewhere.
                         String newpath = new File(temfile.getParent(), new_name).getPath();
                         try {
                             // If the target already exists, the handler ends without a message,
                             // so no existing document is overwritten.
                             if (new File(newpath).exists()) return;
                             new File(Documentpath).renameTo(new File(newpath));
                             DocumentName  = new_name;
                             // Documentpath has to change before sendUpdatedname runs, because
                             // that method rebuilds every page path from it.
                             Documentpath = newpath;
                             DetailedDocumentView.this.setTitle(DocumentName);
                             Toast.makeText(DetailedDocumentView.this,"Updated Document Name", Toast.LENGTH_LONG).show();
                             sendUpdatedname(SelectedDocIndex,Documentpath);
                         } catch (Exception e) {
                             System.out.println("ERROR RENAMING DOC");
                             Toast.makeText(DetailedDocumentView.this, "Invaild Document Name, Please Use Another Name", Toast.LENGTH_LONG).show();
                             e.printStackTrace();
                         }
                     }
                 });
                 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
                 });
                 alert.show();
             }
        } catch (Exception ex){
            // no "new_doc" extra given
        }

        // Registered here and unregistered in onDestroy, so "sign_save" is heard for the
        // activity's whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sign_save"));
    }


    /**
     * Starts ScanActivity for a result. This method and CallMediaIntend differ only in the
     * "selectContent" value, and both results arrive in onActivityResult under REQUEST_CODE.
     */
    void CallCameraIntend(){
        this.intent = new Intent(this,ScanActivity.class);
        this.intent.putExtra("selectContent",4);
        System.out.println("Camera clicked");
        startActivityForResult(this.intent, REQUEST_CODE);
    }

    void CallMediaIntend(){
        this.intent = new Intent(this,ScanActivity.class);
        this.intent.putExtra("selectContent",5);
        System.out.println("Camera clicked");
        startActivityForResult(this.intent, REQUEST_CODE);
    }

    /**
     * Lists every entry of the directory, not only .jpg files, sorted with AlphanumFileComparator,
     * and the grid follows that order. If the path is not a readable directory, listFiles returns
     * null and the sort throws NullPointerException.
     */
    List<String>  getbitmapsFromDocumentPath(String path) {
        List<String> list = new ArrayList<String>();
        File f = new File(path);
        File[] files = f.listFiles();
        Arrays.sort(files, new AlphanumFileComparator());
        for (int i = 0; i < files.length; i++) {
            list.add(files[i].getPath());
        }
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates main_menu, whose items onOptionsItemSelected handles.
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }


    /**
     * Each handled item returns true, and ids not listed here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_export_images:
                // Shares all pages at once.
                sharemultipelPressed("");
                break;
            case android.R.id.home:
                // The home button acts like Back.
                this.onBackPressed();
                return  true;
            case R.id.action_rename:
                // Same rename flow as the new-document prompt in onCreate, except that an existing
                // target name gets a toast here.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                final  EditText edittext = new EditText(this);
                edittext.setText(DocumentName, TextView.BufferType.EDITABLE);
                alert.setTitle("Rename");
                alert.setView(edittext);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String new_name = edittext.getText().toString();
                        boolean isValid = true;
                        for (char c: ILLEGAL_CHARACTERS) {
                            if (new_name.contains(String.valueOf(c))) {
                                isValid = false;
                            }
                            if (isValid == false){
                                Toast.makeText(DetailedDocumentView.this, "Invaild Document Name, Please Use Another Name", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        File temfile = new File(Documentpath);
                        String newpath = new File(temfile.getParent(), new_name).getPath();
                        try {
                            if (new File(newpath).exists()){
                                Toast.makeText(DetailedDocumentView.this, "Document with Same Name already Exist..", Toast.LENGTH_LONG).show();
                                return;
                            }
                            new File(Documentpath).renameTo(new File(newpath));
                            DocumentName  = new_name;
                            Documentpath = newpath;
                            DetailedDocumentView.this.setTitle(DocumentName);
                            Toast.makeText(DetailedDocumentView.this,"Updated Document Name", Toast.LENGTH_LONG).show();
                            sendUpdatedname(SelectedDocIndex,Documentpath);
                        } catch (Exception e) {
                            System.out.println("ERROR RENAMING DOC");
                            Toast.makeText(DetailedDocumentView.this, "Invaild Document Name, Please Use Another Name", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
                break;
            case R.id.action_delete:
                // Deleting the document removes its directory and every page, reports the deletion
                // through "delete_doc", and closes this screen. The broadcast and finish run even
                // if the deletion threw.
                AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
                alert1.setTitle("Are you sure to delete Document?");
                alert1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            deleteRecursive(new File(Documentpath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendMessage();
                        finish();
                    }
                });
                alert1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert1.show();
                break;
            case R.id.action_signature:
                Intent intent = new Intent(this,SignatureViewContoller.class);
                startActivity(intent);
                break;
            case R.id.action_favorite:

                // The chosen index sets the JPEG quality: 0 gives 15, 1 gives 30, 2 gives 75, 3
                // gives 100. The value starts at 15 and the if chain below overrides it.
                List<String> compression_options = new ArrayList<String>();
                compression_options.add("Small (15%)");
                compression_options.add("Medium (30%)");
                compression_options.add("Large (75%)");
                compression_options.add("Orginal (100%)");

                final CharSequence[] options =  compression_options.toArray(new String[compression_options.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select the PDF compression!");

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        final ProgressDialog progress = new ProgressDialog(DetailedDocumentView.this);
                        progress.setMessage("Generating PDF...");
                        progress.show();
                        int quality_percented = 15;
                        if (item == 1) quality_percented = 30;
                        if (item == 2) quality_percented = 75;
                        if (item == 3) quality_percented = 100;

                        File pdf_file = null;
                        FileOutputStream pdf_out = null;
                        try {
                            // The PDF is written to the app's external cache as a temp file, with
                            // a generated part between the document name and ".pdf".
                            pdf_file = File.createTempFile(DocumentName, ".pdf", getExternalCacheDir());
                            // A4 with zero margins, so each image is scaled to the full 595 by 842
                            // point page.
                            com.itextpdf.text.Document document = new com.itextpdf.text.Document(PageSize.A4, 0, 0, 0, 0);
                            pdf_out = new FileOutputStream(pdf_file);
                            PdfWriter.getInstance(document, pdf_out);
                            document.open();
                            for (String img_path : DocImageListAdapter.pagePaths) {
                                // Each page is decoded and recompressed at the chosen quality
                                // before it enters the PDF, so the choice sets the PDF's size.
                                // Pages keep their grid order.
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                Bitmap bm = BitmapFactory.decodeFile(img_path);
                                bm.compress(Bitmap.CompressFormat.JPEG, quality_percented , stream);
                                byte[] byteArray = stream.toByteArray();
                                Image img = Image.getInstance(byteArray);
                                // scaleToFit keeps the aspect ratio. Example: a 1000 by 2000 image
                                // scales by the smaller factor, 842/2000 = 0.421, and ends up 421
                                // by 842 points.
                                img.scaleToFit(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin(), document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin());
                                img.setAlignment(Image.ALIGN_CENTER);
                                img.setBorderWidth(2);
                                document.add(img);
                                bm = null;
                            }
                            document.close();
                        } catch (Exception ex) {
                            // A page that cannot be decoded, or a document name under three
                            // characters, ends here: the file is closed and nothing is shared.
                            try {
                                if (pdf_out != null) pdf_out.close();
                            } catch (IOException e) {
                            }
                            Toast.makeText(DetailedDocumentView.this, "Failed to create PDF!", Toast.LENGTH_SHORT).show();
                            return;
                        } finally {
                            // The progress dialog is dismissed both on success and on the early
                            // return after a failure.
                            progress.dismiss();
                        }
                        android.content.Intent share = new android.content.Intent(Intent.ACTION_SEND);
                        share.setType("*/*");
                        share.putExtra(android.content.Intent.EXTRA_SUBJECT,"Quick Scanner");
                        // The PDF is shared as a FileProvider content URI, so receiving apps can
                        // read a file inside this app's cache.
                        share.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(DetailedDocumentView.this,"balu.quickscanner.provider", pdf_file));
                        startActivity(Intent.createChooser(share, "Share via"));
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.create().show();
                break;
            case R.id.action_media:
                CallMediaIntend();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Handles both scan requests. The scanned image arrives as a content URI in "scannedResult".
     * It is read into a bitmap, its source entry is deleted, and the page is saved at JPEG quality
     * 100.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled scan, leaves the document unchanged.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getExtras().getParcelable("scannedResult");
            try {
                Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                getContentResolver().delete(uri, null, null);
                // The new page takes the next number. Example: with 3 pages it is written as
                // 4.jpg. This depends on the existing pages being named 1 to n.
                int page_num = DocImageListAdapter.pagePaths.size() + 1;
                String IMG_PATH = Documentpath+"/"+page_num+".jpg";
                File original = new File(IMG_PATH);
                // Creates the document directory if it does not exist yet.
                original.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(original);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bm = null;
                // Appends the page to the shared list directly instead of listing the directory
                // again, then refreshes the grid.
                DocImageListAdapter.pagePaths .add(original.getPath());
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DocImageListAdapter.notifyDataSetChanged();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * If a directory's listing fails, listFiles returns null and the loop throws, so callers wrap
     * this call in try.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()){
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }


    /**
     * On "sign_save" it clears both of Fresco's caches, so a page changed at the same path is read
     * again from disk and not shown from cache. It then closes the open viewer.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("sign_save")){
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.clearMemoryCaches();
                imagePipeline.clearDiskCaches();
                Active_ImageDetail_view.onDismiss();
            }
        }
    };


    /**
     * Reports through "delete_doc" that this document no longer exists. The "message" extra is
     * fixed text.
     */
    private void sendMessage() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("delete_doc");
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Rewrites the cached page paths first, then broadcasts "name_updated" with SelectedDocIndex
     * under the key "postion" and the new directory path under "updated_name".
     */
    private void sendUpdatedname(int position, String newname) {
        updateDocnameLocally();
        Intent intent = new Intent("name_updated");
        intent.putExtra("postion", SelectedDocIndex);
        intent.putExtra("updated_name", newname);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Keeps each file name and swaps in the new directory. Example: .../Old/2.jpg becomes
     * .../New/2.jpg when Documentpath is .../New.
     */
    private void updateDocnameLocally() {
        for (int i = 0; i < DocImageListAdapter.pagePaths.size(); i++) {
            String image_file = DocImageListAdapter.pagePaths.get(i);
            File temfile = new File(image_file);
            String img_name = temfile.getName();
            DocImageListAdapter.pagePaths.set(i, Documentpath + "/"+img_name);
        }
    }

    /**
     * A 150 ms vibration as feedback for a long press. API 26 and up use VibrationEffect, and
     * older versions use vibrate(long).
     */
    private void shakeItBaby() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
        }
    }

    /**
     * Decodes the page and inserts it into MediaStore as a new image titled with the document name
     * and current_viewed_page, such as "Receipt - 0". It then shares the returned content URI, so
     * each share adds one more image to the media store. Nothing happens if the file is missing.
     */
    public void sharePressed(String path) {
        File imageFile = new File(path);
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            android.content.Intent share = new android.content.Intent(Intent.ACTION_SEND);
            share.putExtra(android.content.Intent.EXTRA_TEXT, "Scanned Image");
            share.putExtra(android.content.Intent.EXTRA_SUBJECT,"Quick Scanner");
            share.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(),bitmap,""+DocumentName + " - " + current_viewed_page, null)));
            share.setType("image/*");
            startActivity(Intent.createChooser(share, "Share image via..."));
        }
    }

    public void sharemultipelPressed(String path) {

        // Sends every page in list order in one ACTION_SEND_MULTIPLE intent, each as a
        // FileProvider content URI.
        android.content.Intent share = new android.content.Intent(Intent.ACTION_SEND_MULTIPLE);
        share.putExtra(android.content.Intent.EXTRA_TEXT, "Scanned Images");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT,"Quick Scanner");
        share.setType("image/*");
        ArrayList<Uri> images = new ArrayList<>();
        for (String imagepaths: DocImageListAdapter.pagePaths){
            Uri imageUri = FileProvider.getUriForFile(this,"balu.quickscanner.provider", new File(imagepaths));
            images.add(imageUri);
        }
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        startActivity(Intent.createChooser(share, "Share image via..."));
    }

    public  void ShowAlertDialogWithListview(){
        List<String> compression_options = new ArrayList<String>();
        compression_options.add("Small");
        compression_options.add("Medium");
        compression_options.add("Large");
        compression_options.add("Original");

        final CharSequence[] options =  compression_options.toArray(new String[compression_options.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select the PDF compression!");

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Deleting the only remaining page deletes the whole document, the same way the menu delete
     * does. Otherwise the page file is removed and the pages after it are renamed down by one.
     */
    public void DeletePage(int position){
        try {
            System.out.println(position);
            if (position== 0 && DocImageListAdapter.pagePaths.size() == 1){
                try {
                    deleteRecursive(new File(Documentpath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendMessage();
                finish();
                return;
            }

            if(position < DocImageListAdapter.pagePaths.size()) {
                    String doc_path = DocImageListAdapter.pagePaths.get(position);
                    deleteRecursive(new File(doc_path));
                    DocImageListAdapter.pagePaths.remove(position);
                    File current_dir = new File(doc_path);
                    String dir = current_dir.getParentFile().getPath();
                    // renumber the following pages to close the gap
                    position = position + 1;
                    // Example with pages 1.jpg to 5.jpg, deleting position 1 (2.jpg): the list
                    // then has 4 entries and position starts at 2. The loop renames 3.jpg to
                    // 2.jpg, 4.jpg to 3.jpg and 5.jpg to 4.jpg, then stops when position reaches
                    // 5.
                    while (position <= DocImageListAdapter.pagePaths.size()){
                       if(new File(dir+"/"+ (position+1) + ".jpg").exists())
                           new File(dir+"/"+ (position+1) + ".jpg").renameTo(new File(dir + "/" + position  + ".jpg"));
                       position = position + 1;
                    }
                // Reads the directory again so the list entries match the renamed files.
                DocImageListAdapter.pagePaths  = getbitmapsFromDocumentPath(Documentpath);
                DocImageListAdapter.notifyDataSetChanged();
                Toast.makeText(this, "Sucessfully Deleted", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to Delete Page!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers "CREATE NEW+" followed by every folder under IxteVio/.docs on external storage.
     * Picking an entry copies this page into that folder.
     */
    public void copytoAnotherDoc(final int position){
        final File baseDir = Environment.getExternalStorageDirectory();
        File dir = new File(baseDir,"IxteVio/.docs/");
        String[] folder_files = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        // Slot 0 holds the create entry, so the folder at listing index i sits at index i+1.
        // Example: folders A and B give the list CREATE NEW+, A, B.
        String[] item_list = new String[folder_files.length + 1];
        item_list[0] = "CREATE NEW+";
        int index = 1;
        while (index <= folder_files.length){
            item_list[index] = folder_files[index-1];
            index = index + 1;
        }
        final String[] folder_items = item_list;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Copy to Document:");
        builder.setItems(folder_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0){
                    String new_docname = getNewDocumentname();
                    // A new document takes the timestamp name from getNewDocumentname and gets the
                    // page as its 1.jpg.
                    File  copied_page = new File(baseDir,"IxteVio/.docs/"+ new_docname + "/" + 1 + ".jpg");
                    copied_page.getParentFile().mkdirs();
                    File  org= new File(DocImageListAdapter.pagePaths.get(position));
                    try {
                        copy(org,copied_page);
                        // This document's list is read again, and other screens are told through
                        // "reload".
                        DocImageListAdapter.pagePaths  = getbitmapsFromDocumentPath(Documentpath);
                        DocImageListAdapter.notifyDataSetChanged();
                        Toast.makeText(DetailedDocumentView.this, "Sucessfully Copied to : " + new_docname , Toast.LENGTH_SHORT).show();
                        ReloadMainActivity();
                    } catch (Exception e) {
                        Toast.makeText(DetailedDocumentView.this, "Copy failed to new Document!", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    try {
                        File[] files = new File(baseDir,"IxteVio/.docs/"+ folder_items[item]).listFiles();
                        // The page is appended after the last name in the grid's order. Example: if
                        // it ends with 3.jpg, the copy is saved as 4.jpg.
                        Arrays.sort(files, new AlphanumFileComparator());
                        String pre_path = files[files.length-1].getName();
                        pre_path = pre_path.replace(".jpg","");
                        // The last file name has to be a number followed by ".jpg". Otherwise
                        // parseInt throws and the failure toast is shown.
                        int moved_name = Integer.parseInt(pre_path) + 1;
                        File  org= new File(DocImageListAdapter.pagePaths.get(position));
                        copy(org, new File(baseDir,"IxteVio/.docs/"+ folder_items[item] + "/" + moved_name + ".jpg"));
                        Toast.makeText(DetailedDocumentView.this, "Sucess copying to" + folder_items[item] +"/"+ pre_path, Toast.LENGTH_SHORT).show();
                        ReloadMainActivity();
                    } catch (Exception e) {
                        Toast.makeText(DetailedDocumentView.this, "Failed to Copy" + folder_items[item], Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.create().show();
    }


    /**
     * Builds the name as month-day-year-hour-minute-second in the default locale and time zone.
     * Two calls within the same second give the same name.
     */
    static String getNewDocumentname(){
        return new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss").format(Calendar.getInstance().getTime());
    }

    /**
     * Streams src into dst through a 1 KB buffer, creating or truncating dst. The loop ends when
     * read returns -1 at the end of input. try-with-resources closes both streams even when a read
     * or write fails.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Broadcasts "reload" so listeners can refresh after a copy has changed another document.
     */
    public void ReloadMainActivity(){
        Intent intent = new Intent("reload");
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * position indexes the directory listing sorted as the grid is. At index 0, files[position-1]
     * throws and the failure message is shown.
     */
    public void moveUp(int position){
        // The page moves by swapping file contents with the file just before it in the sorted
        // listing, and then the list is read again.
        File[] files = new File(Documentpath).listFiles();
        Arrays.sort(files, new AlphanumFileComparator());
        try {
            swapName(files[position], files[position-1]);
            Toast.makeText(this, "Move Page Up!", Toast.LENGTH_SHORT).show();
            DocImageListAdapter.pagePaths  = getbitmapsFromDocumentPath(Documentpath);
            DocImageListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to Move Page up!: " +  files[position].getName() , Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Mirror of moveUp. At the last index there is no next file, so files[position+1] throws and
     * the failure toast is shown.
     */
    public void moveDown(int position) {
        File[] files = new File(Documentpath).listFiles();
        Arrays.sort(files, new AlphanumFileComparator());
        try {
            swapName(files[position], files[position+1]);
            Toast.makeText(this, "Moved Down Page", Toast.LENGTH_SHORT).show();
            DocImageListAdapter.pagePaths  = getbitmapsFromDocumentPath(Documentpath);
            DocImageListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to Move Page down!: " +  files[position].getName() , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the contents of two files while each keeps its name. A is copied to A plus "tmp" and B
     * to B plus "tmp", both originals are deleted, then A's copy is renamed to B's path and B's
     * copy to A's. Example: swapping 2.jpg and 3.jpg leaves 2.jpg holding what 3.jpg held. Returns
     * false when a copy throws.
     */
    public boolean swapName(File fileA, File fileB) {
        try {
            String pathA = fileA.getAbsolutePath();
            String pathB = fileB.getAbsolutePath();
            File fileAa = new File( fileA.getPath() + "tmp");
            File fileBb = new File (fileB.getPath() + "tmp");
            copy(fileA,fileAa);
            copy(fileB,fileBb);
            fileA.delete();
            fileB.delete();
            fileAa.renameTo(new File(pathB));
            fileBb.renameTo(new File(pathA));
        }catch(Exception ex) {
            return false;
        }
        return true;
    }

}
