/*
 * Builds the launcher activity from the package manager's launch intent, then replaces it with
 * each activity it asked to start until none is left, so the printout and screenshot show the last
 * screen reached. The shot is the window's decor view drawn onto a bitmap of its size, with any
 * showing dialog drawn over it.
 */
package ca.ixtevio.balu.ixtevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its Android host (mvn -q test -Dtest=RunApp): launches the
 * manifest's launcher activity, follows the activity that it starts, prints what the screen
 * shows and writes a screenshot to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ca.ixtevio.balu.ixtevio");
        // Class.forName turns the component name into a class to build; asSubclass throws if the
        // manifest names something that is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Only the newest activity is asked for its next start, so a chain A to B to C ends at C.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Title: " + activity.getTitle());
        RecyclerView grid = activity.findViewById(R.id.DetailedDocumentGrid);
        // getChildCount counts laid-out cells only, so this lists the visible pages, not the whole
        // adapter; without a grid nothing prints.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            System.out.println("Grid cell " + (i + 1) + ": " + ((TextView) grid.getChildAt(i).findViewById(R.id.page_number)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog has its own window, so it is drawn separately, shifted by half the size
            // difference to sit centred on the shot.
            canvas.translate((shot.getWidth() - dialogView.getWidth()) / 2f, (shot.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
