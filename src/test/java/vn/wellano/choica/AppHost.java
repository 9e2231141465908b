/*
 * Launches MainActivity under Robolectric and prints its view tree, then taps the first view
 * inside the layout and prints the dialog that appears, and finally clicks the dialog's img_close
 * and prints whether it is still showing. Nothing is asserted; the printed output is the whole
 * result.
 */
package vn.wellano.choica;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, and prints what it shows (see README).
 * Not part of the test run: surefire runs it only when asked for with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Prints one line per view, depth-first, indenting each child two spaces more than its parent;
     * id and text appear only when the view has an id or is a TextView.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + id + text + " at " + view.getLeft() + ","
                + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("MainActivity shows:");
        print(content, "  ");

        // The first child of the layout root, which MainActivityTest treats as the AssitiveButton.
        View button = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs the tasks posted to the main looper, so a dialog shown from them exists before
        // getLatestDialog is read.
        shadowOf(getMainLooper()).idle();
        Dialog dashboard = ShadowDialog.getLatestDialog();
        System.out.println("A tap on the assistive button opens: " + dashboard);
        print(dashboard.getWindow().getDecorView(), "  ");
        dashboard.findViewById(R.id.img_close).performClick();
        System.out.println("After a tap on img_close the dashboard is showing: " + dashboard.isShowing());
    }
}
