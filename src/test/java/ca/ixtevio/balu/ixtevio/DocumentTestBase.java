/*
 * Base for Robolectric tests of DetailedDocumentView: it writes documents as folders of numbered
 * JPEG pages, opens the activity on one and drives it with synthetic taps, long presses, swipes
 * and dialog clicks. Every page is its own solid colour under a noisy top band, so pageColor,
 * centerColor and near together tell which page a file holds after a move or copy. Most helpers
 * end in idle(), which drains the main looper so posted work has run before a test checks
 * anything.
 */
package ca.ixtevio.balu.ixtevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Makes documents of small pages and acts on DetailedDocumentView as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class DocumentTestBase {

    /** Android starts each app in a new process; Robolectric keeps library statics between tests. */
    @Before
    public void freshProcess() throws Exception {
        // Nulling the singleton makes the next getInstance build a manager for this test's
        // application, so receivers from an earlier test miss this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Emptying the per-authority cache of path rules makes FileProvider read them again rather
        // than reuse an earlier test's.
        Field providerPaths = FileProvider.class.getDeclaredField("sCache");
        providerPaths.setAccessible(true);
        ((Map<?, ?>) providerPaths.get(null)).clear();
    }

    static File docs() {
        return new File(Environment.getExternalStorageDirectory(), "IxteVio/.docs");
    }

    /** Page n is a solid colour of its own, with a band of noise at the top. */
    static int pageColor(int page) {
        // The moduli keep each channel in range: red 40..219, green 41..200, blue 60..209; page 1
        // gives rgb(57, 171, 107), page 2 gives rgb(74, 142, 154).
        return Color.rgb(40 + page * 17 % 180, 200 - page * 29 % 160, 60 + page * 47 % 150);
    }

    static File makeDocument(String name, int pages) throws IOException {
        File doc = new File(docs(), name);
        doc.mkdirs();
        for (int page = 1; page <= pages; page++) {
            Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(pageColor(page));
            // Indices 0..3599 cover rows 0..29 (column i % 120, row i / 120), and each pixel is
            // black or white by a hash of index and page, so the band depends on the page.
            for (int i = 0; i < 120 * 30; i++) bitmap.setPixel(i % 120, i / 120, (i * 7919 + page) * 2654435761L % 0xFFFFFF > 0x7FFFFF ? Color.WHITE : Color.BLACK);
            try (FileOutputStream out = new FileOutputStream(new File(doc, page + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        return doc;
    }

    static byte[] bytes(File doc, int page) throws IOException {
        return Files.readAllBytes(new File(doc, page + ".jpg").toPath());
    }

    static int centerColor(File jpg) {
        Bitmap bitmap = BitmapFactory.decodeFile(jpg.getPath());
        // On a 120 by 160 page this samples (60, 120), below the 30-row noise band, so it reads
        // the solid colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() * 3 / 4);
    }

    static boolean near(int colorA, int colorB) {
        // JPEG shifts colours slightly even at quality 100, so each channel may differ by up to
        // 11: red 57 against 68 passes, against 69 fails.
        return Math.abs(Color.red(colorA) - Color.red(colorB)) < 12 && Math.abs(Color.green(colorA) - Color.green(colorB)) < 12
                && Math.abs(Color.blue(colorA) - Color.blue(colorB)) < 12;
    }

    static DetailedDocumentView open(File doc, boolean newDoc) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailedDocumentView.class)
                .putExtra("doc_path", doc.getPath()).putExtra("sel_inx", 0);
        if (newDoc) intent.putExtra("new_doc", "yes");
        // setup() runs create, start and resume; idle() then runs what they posted to the main
        // looper.
        DetailedDocumentView activity = Robolectric.buildActivity(DetailedDocumentView.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView grid(DetailedDocumentView activity) {
        return activity.findViewById(R.id.DetailedDocumentGrid);
    }

    static View cell(DetailedDocumentView activity, int position) {
        grid(activity).scrollToPosition(position);
        idle();
        // The position must lie within the adapter, or the holder lookup gives null and this
        // throws.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static void touchCell(DetailedDocumentView activity, int position, int... actions) {
        View cell = cell(activity, position);
        // A cell's left and top are relative to the grid, so the centre point is in grid
        // coordinates and the grid routes the event to the cell.
        touch(grid(activity), cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, actions);
    }

    static void tap(DetailedDocumentView activity, int position) {
        touchCell(activity, position, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /** Long-presses a page and picks the menu item: 0 Delete, 1 Copy to, 2 Move Up, 3 Move Down. */
    static void pageAction(DetailedDocumentView activity, int position, int item) {
        touchCell(activity, position, MotionEvent.ACTION_DOWN);
        // No ACTION_UP is sent: advancing the paused clock by a second lets the pending long press
        // fire and show the page menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(latestDialog()).clickOnItem(item);
        idle();
    }

    static void touch(View view, float x, float y, int... actions) {
        long down = SystemClock.uptimeMillis();
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        }
        idle();
    }

    static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart, then the up at 220 ms; from x 300 to 100, step 5 lands at 300
            // + (-200) * 5 / 10 = 200.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    static View button(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Text matches when it contains the string, ignoring case; the first match wins, and no
        // match throws IndexOutOfBoundsException.
        return found.get(0);
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dialog's view as given to setView must itself be the EditText; its text is replaced,
     * then OK is pressed.
     */
    static void rename(AlertDialog dialog, String name) {
        ((EditText) shadowOf(dialog).getView()).setText(name);
        pressOk(dialog);
    }

    static void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<Intent> broadcasts(String action) {
        final List<Intent> received = new ArrayList<>();
        // Delivery is posted to the main looper, so the list fills only after idle(); the receiver
        // stays registered until freshProcess drops the manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
