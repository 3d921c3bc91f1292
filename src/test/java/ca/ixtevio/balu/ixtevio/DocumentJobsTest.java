/*
 * Robolectric tests that work the app as a user would, one job per test. The jobs are launching,
 * renaming, adding pages by camera and gallery, viewing and swiping, sharing, signing, deleting,
 * copying and moving pages, exporting images and PDFs, deleting the document, the signature
 * screen, the crash handler and Up. The scanner is run as a real ScanActivity, and its result is
 * carried back to the document view by hand. DocumentTestBase supplies the document folders and
 * the input and dialog helpers.
 */
package ca.ixtevio.balu.ixtevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.itextpdf.text.pdf.PdfReader;
import com.scanlibrary.ScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** One test a job, acting as a user does. */
public class DocumentJobsTest extends DocumentTestBase {

    static List<String> pages(DetailedDocumentView activity) {
        // Returns the adapter's own list, so the test sees exactly the paths, and the order, that
        // the grid binds.
        return ((DocImageListAdapter) grid(activity).getAdapter()).pagePaths;
    }

    /** Answers the scanner's request to the camera or picker; returns that request's action. */
    static String answerScanner(DetailedDocumentView activity, Intent scan, Intent answer) {
        // The scanner is started with the intent the document view sent, so it acts on the same
        // selectContent value.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        Intent ask = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // The recorded request is answered as RESULT_OK, as if the camera or picker had returned
        // the answer.
        shadowOf(scanner).receiveResult(ask, Activity.RESULT_OK, answer);
        // The scanner's own result code and intent are delivered to the document view as the
        // result of the scan request. idle then lets the page get written.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        return ask.getAction();
    }

    static View viewerScreen() {
        // The page viewer is the latest dialog, and its decor view covers the whole viewer window.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void swipeToNextPage() {
        View screen = viewerScreen();
        // Swipes right to left across a third of the height, from 80% to 20% of the width. For a
        // 480 px screen, that runs from x 384 to x 96.
        swipe(screen, screen.getWidth() * 0.8f, screen.getHeight() / 3f, screen.getWidth() * 0.2f, screen.getHeight() / 3f);
    }

    static void drawStroke(View pad) {
        // A flat stroke through the middle of the pad, from 10% to 90% of its width.
        swipe(pad, pad.getWidth() * 0.1f, pad.getHeight() / 2f, pad.getWidth() * 0.9f, pad.getHeight() / 2f);
    }

    @Test
    public void launcherOpensNewEmptyDocumentAndAsksForName() {
        // Starts from the real launch intent, so the manifest's launcher entry is covered too.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ca.ixtevio.balu.ixtevio");
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // MainActivity finishes right away. The intent it started is the one that opens the new
        // document.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        DetailedDocumentView activity = Robolectric.buildActivity(DetailedDocumentView.class, next).setup().get();
        idle();
        File doc = new File(next.getStringExtra("doc_path"));
        assertEquals(docs(), doc.getParentFile());
        assertEquals(doc.getName(), activity.getTitle());
        // One item means no pages, only the add cell.
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        assertEquals("Add page", ((TextView) cell(activity, 0).findViewById(R.id.page_number)).getText());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.dt_adView)).getText());
        // The new-document extra makes the Rename prompt appear without any menu action.
        assertEquals("Rename", shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void renamePromptRenamesNewDocument() throws Exception {
        // The name also stands in the parent folder, .docs.
        File doc = makeDocument("docs", 1);
        List<Intent> updates = broadcasts("name_updated");
        // Opened as a new document, so the Rename prompt is the latest dialog.
        DetailedDocumentView activity = open(doc, true);
        rename(latestDialog(), "Receipts");
        File renamed = new File(docs(), "Receipts");
        // The old folder is gone, because the folder was renamed rather than copied.
        assertFalse(doc.exists());
        assertEquals("Receipts", activity.getTitle());
        assertEquals("Updated Document Name", ShadowToast.getTextOfLatestToast());
        // The broadcast carries the new full path, not just the new name.
        assertEquals(renamed.getPath(), updates.get(0).getStringExtra("updated_name"));
        // The page paths are rebuilt against the renamed folder, and the file at the new path
        // exists.
        assertEquals(new File(renamed, "1.jpg").getPath(), pages(activity).get(0));
        assertTrue(new File(pages(activity).get(0)).exists());
    }

    @Test
    public void renameFromMenuRenamesDocument() throws Exception {
        File doc = makeDocument("docs", 1);
        DetailedDocumentView activity = open(doc, false);
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        rename(latestDialog(), "Taxes");
        assertTrue(new File(docs(), "Taxes/1.jpg").exists());
        assertEquals("Taxes", activity.getTitle());
        assertEquals("Updated Document Name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addPageWithCamera() throws Exception {
        File doc = makeDocument("Scan", 2);
        DetailedDocumentView activity = open(doc, false);
        // With two pages, position 2 is the add cell.
        tap(activity, 2);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The add cell asks the scanner for the camera with selectContent 4. The gallery menu item
        // sends 5.
        assertEquals(4, scan.getIntExtra("selectContent", 0));
        // The camera's answer is a bitmap in the "data" extra, the form ACTION_IMAGE_CAPTURE
        // returns when no output uri is given.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answerScanner(activity, scan, new Intent().putExtra("data", photo)));
        // The new page takes the next number, 3.jpg. The count of 4 is three pages plus the add
        // cell.
        assertTrue(new File(doc, "3.jpg").exists());
        assertEquals(4, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void addPageFromGallery() throws Exception {
        File doc = makeDocument("Scan", 1);
        DetailedDocumentView activity = open(doc, false);
        shadowOf(activity).clickMenuItem(R.id.action_media);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(5, scan.getIntExtra("selectContent", 0));
        // Inserting a bitmap into MediaStore gives a content uri to return as the picker's choice.
        Uri picked = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "picked", null));
        assertEquals(Intent.ACTION_GET_CONTENT, answerScanner(activity, scan, new Intent().setData(picked)));
        // The picked image becomes page 2. The count of 3 is two pages plus the add cell.
        assertTrue(new File(doc, "2.jpg").exists());
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void gridListsPagesInNaturalOrderInTwoColumns() throws Exception {
        // Eleven pages, so 10.jpg and 11.jpg must sort after 9.jpg, not after 1.jpg as plain
        // string order would place them.
        File doc = makeDocument("Scan", 11);
        DetailedDocumentView activity = open(doc, false);
        for (int i = 0; i < 11; i++) {
            assertEquals(new File(doc, (i + 1) + ".jpg").getPath(), pages(activity).get(i));
        }
        // Position 9 shows the label "10", which is position plus one.
        assertEquals("10", ((TextView) cell(activity, 9).findViewById(R.id.page_number)).getText());
        // With 11 pages, position 11 is the add cell.
        assertEquals("Add page", ((TextView) cell(activity, 11).findViewById(R.id.page_number)).getText());
        // The default test screen gets two columns. DocumentRulesTest checks three on a larger
        // screen.
        assertEquals(2, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingPageOpensViewerAndSwipingChangesPage() throws Exception {
        DetailedDocumentView activity = open(makeDocument("Scan", 3), false);
        tap(activity, 1);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // current_viewed_page counts from 0, so tapping position 1 means index 1.
        assertEquals(1, activity.current_viewed_page);
        // Both buttons are looked up on the viewer before the swipe.
        button(viewerScreen(), "Share");
        button(viewerScreen(), "Sign");
        swipeToNextPage();
        // One swipe moves the viewer from index 1 to index 2.
        assertEquals(2, activity.current_viewed_page);
    }

    @Test
    public void shareSendsPageOnScreen() throws Exception {
        DetailedDocumentView activity = open(makeDocument("Scan", 3), false);
        tap(activity, 0);
        // The viewer starts at index 0. After the swipe, page 2 is on screen, and Share must send
        // that page.
        swipeToNextPage();
        button(viewerScreen(), "Share").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser, and the send intent is wrapped inside it.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap shared = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image));
        // The shared image is read back through the content resolver. It is sampled at the middle
        // of its width and three quarters of its height, and must match page 2's colour.
        assertTrue(near(pageColor(2), shared.getPixel(shared.getWidth() / 2, shared.getHeight() * 3 / 4)));
    }

    @Test
    public void signingWritesSignatureIntoPageOnScreen() throws Exception {
        File doc = makeDocument("Scan", 3);
        File page = new File(doc, "2.jpg");
        DetailedDocumentView activity = open(doc, false);
        tap(activity, 0);
        Dialog viewer = ShadowDialog.getLatestDialog();
        swipeToNextPage();
        button(viewerScreen(), "Sign").performClick();
        Intent sign = shadowOf(activity).getNextStartedActivity();
        assertEquals("file://" + page.getPath(), sign.getStringExtra("doc_path"));
        SignDocView signView = Robolectric.buildActivity(SignDocView.class, sign).setup().get();
        idle();
        drawStroke(signView.findViewById(R.id.signature_pad));
        signView.findViewById(R.id.save_button).performClick();
        idle();
        Bitmap signed = BitmapFactory.decodeFile(page.getPath());
        int darkest = 255;
        // Scans page pixels at x 60, y 70 to 90 for the stroke. The darkest green found must be at
        // least 40 below page 2's colour.
        for (int y = 70; y <= 90; y++) darkest = Math.min(darkest, Color.green(signed.getPixel(60, y)));
        assertTrue(darkest < Color.green(pageColor(2)) - 40);
        // The centre of the page keeps its colour, and page 1 is untouched.
        assertTrue(near(pageColor(2), centerColor(page)));
        assertTrue(near(pageColor(1), centerColor(new File(doc, "1.jpg"))));
        assertTrue(signView.isFinishing());
        // The signing screen finishes, and the viewer is closed, so the user is back at the grid.
        assertFalse(viewer.isShowing());
    }

    @Test
    public void deletingPageRenumbersLaterPages() throws Exception {
        File doc = makeDocument("Scan", 3);
        byte[] third = bytes(doc, 3);
        DetailedDocumentView activity = open(doc, false);
        // Action 0 on the page at position 1 deletes 2.jpg.
        pageAction(activity, 1, 0);
        // The later page moves down a number: the old 3.jpg's bytes are now in 2.jpg, and 3.jpg is
        // gone.
        assertArrayEquals(third, bytes(doc, 2));
        assertFalse(new File(doc, "3.jpg").exists());
        // Two pages remain, plus the add cell.
        assertEquals(3, grid(activity).getAdapter().getItemCount());
        assertEquals("Sucessfully Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyToNewDocumentMakesItsFirstPage() throws Exception {
        File doc = makeDocument("Scan", 2);
        List<Intent> reloads = broadcasts("reload");
        DetailedDocumentView activity = open(doc, false);
        // Action 1 copies the page and opens a list of documents. Item 0 creates a new document.
        pageAction(activity, 1, 1);
        assertEquals("CREATE NEW+", shadowOf(latestDialog()).getItems()[0]);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        // The new document is the only folder in docs other than Scan, so made[0] is that folder.
        File[] made = docs().listFiles((dir, name) -> !name.equals("Scan"));
        // The copied page becomes page 1 of the new document.
        assertArrayEquals(bytes(doc, 2), bytes(made[0], 1));
        // One reload broadcast goes out for the new document.
        assertEquals(1, reloads.size());
    }

    @Test
    public void moveUpSwapsPageWithPreviousOne() throws Exception {
        File doc = makeDocument("Scan", 3);
        byte[] first = bytes(doc, 1);
        byte[] second = bytes(doc, 2);
        DetailedDocumentView activity = open(doc, false);
        // Action 2 on index 1 swaps the contents of 1.jpg and 2.jpg.
        pageAction(activity, 1, 2);
        assertArrayEquals(second, bytes(doc, 1));
        assertArrayEquals(first, bytes(doc, 2));
        assertEquals("Move Page Up!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportImagesSharesEveryPageThroughFileProvider() throws Exception {
        File doc = makeDocument("Scan", 3);
        DetailedDocumentView activity = open(doc, false);
        shadowOf(activity).clickMenuItem(R.id.action_export_images);
        // The chooser wraps a SEND_MULTIPLE intent holding one uri per page.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, images.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("balu.quickscanner.provider", images.get(i).getAuthority());
            // The uris come from the FileProvider authority and follow page order, 1.jpg to 3.jpg.
            assertTrue(images.get(i).getPath().endsWith("/Scan/" + (i + 1) + ".jpg"));
        }
    }

    /**
     * Exports a PDF through the favorite menu item. size picks the size option, where 0 is the
     * smallest and 3 is the original. The file is read back from the external cache folder by the
     * last segment of the shared uri.
     */
    static File exportPdf(DetailedDocumentView activity, int size) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        shadowOf(latestDialog()).clickOnItem(size);
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("balu.quickscanner.provider", pdf.getAuthority());
        return new File(activity.getExternalCacheDir(), pdf.getLastPathSegment());
    }

    @Test
    public void exportPdfHasOnePagePerPageAndSmallIsSmaller() throws Exception {
        DetailedDocumentView activity = open(makeDocument("Scan", 2), false);
        File small = exportPdf(activity, 0);
        File original = exportPdf(activity, 3);
        // Both sizes give one PDF page per document page.
        assertEquals(2, new PdfReader(small.getPath()).getNumberOfPages());
        assertEquals(2, new PdfReader(original.getPath()).getNumberOfPages());
        assertTrue(small.length() < original.length());
        // A single byte is not a valid image, so building the PDF fails. In that case no share is
        // started and an error toast is shown.
        Files.write(new File(activity.Documentpath, "2.jpg").toPath(), new byte[1]);
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        shadowOf(latestDialog()).clickOnItem(3);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Failed to create PDF!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDocumentAfterOkOnly() throws Exception {
        File doc = makeDocument("Scan", 2);
        List<Intent> deletes = broadcasts("delete_doc");
        DetailedDocumentView activity = open(doc, false);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Cancelling keeps the folder.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(doc.exists());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // OK deletes the folder, sends one delete_doc broadcast and closes the document.
        pressOk(latestDialog());
        assertFalse(doc.exists());
        assertEquals(1, deletes.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signatureScreenSavesDrawnSignatureAsPng() throws Exception {
        DetailedDocumentView activity = open(makeDocument("Scan", 1), false);
        shadowOf(activity).clickMenuItem(R.id.action_signature);
        // The started intent is reused for both rounds, so each round builds a fresh signature
        // screen.
        Intent start = shadowOf(activity).getNextStartedActivity();
        // Signatures are saved in IxteVio, the parent of the docs folder.
        File folder = docs().getParentFile();
        // The first round draws and saves, so a stroke must be present. The second clears before
        // saving, so the PNG must be fully transparent.
        for (boolean clear : new boolean[] {false, true}) {
            SignatureViewContoller screen = Robolectric.buildActivity(SignatureViewContoller.class, start).setup().get();
            idle();
            View pad = screen.findViewById(R.id.signature_pad);
            drawStroke(pad);
            if (clear) screen.findViewById(R.id.clear_button).performClick();
            screen.findViewById(R.id.save_button).performClick();
            assertTrue(screen.isFinishing());
            // Each round deletes its PNG at the end, so [0] is always the file just saved.
            File png = folder.listFiles((dir, name) -> name.endsWith(".png"))[0];
            Bitmap signature = BitmapFactory.decodeFile(png.getPath());
            int opaque = 0;
            // Counts pixels with alpha above 128 along the row where the stroke was drawn.
            for (int x = 0; x < signature.getWidth(); x++) opaque += Color.alpha(signature.getPixel(x, pad.getHeight() / 2)) > 128 ? 1 : 0;
            assertEquals(clear, opaque == 0);
            png.delete();
        }
    }

    @Test
    public void uncaughtExceptionIsWrittenAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        // Stands in as the previous default handler, and records what is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            // No pages: Fresco's decoding, whose native code the host lacks, stays out of this test.
            DetailedDocumentView activity = open(makeDocument("Scan", 0), false);
            RuntimeException crash = new RuntimeException("page list broke");
            // After open, the default handler is the one the document view installed. It wraps the
            // recorder set above.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            String trace = new String(Files.readAllBytes(new File(activity.getFilesDir(), "stack.trace").toPath()));
            assertTrue(trace.contains("page list broke"));
            // The same exception object reaches the earlier handler.
            assertEquals(crash, handedOn.get(0));
        } finally {
            // Restores the real default handler so the other tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void upGoesBack() throws Exception {
        DetailedDocumentView activity = open(makeDocument("Scan", 1), false);
        assertFalse(activity.isFinishing());
        // Up is the home menu item, and it finishes the document view.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
