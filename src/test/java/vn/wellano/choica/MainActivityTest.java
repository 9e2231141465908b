/*
 * Tests the draggable AssitiveButton that MainActivity places first in its layout: a held tap
 * opens the dashboard dialog and a quick drag does not, drags stay inside the screen, and a
 * release slides the button to the nearest edge. Position is read from the button's FrameLayout
 * margins.
 */
package vn.wellano.choica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import vn.wellano.sdk.AssitiveButton;
import vn.zalvonor.mhub.MHubRegistrarTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AssitiveButton button;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        button = (AssitiveButton) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * MainActivity's onCreate goes through the MHubRegistrar singleton, so clearing it keeps state
     * from leaking into the next test.
     */
    @After
    public void forgetRegistrar() throws Exception {
        MHubRegistrarTest.resetSingleton();
    }

    /**
     * Down time and event time are both 0, so no duration can be read from the events themselves.
     */
    private void touch(int action, int x, int y) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private FrameLayout.LayoutParams margins() {
        return (FrameLayout.LayoutParams) button.getLayoutParams();
    }

    @Test
    public void tapOpensDashboardAndImgCloseClosesIt() throws InterruptedException {
        assertEquals("CGO", button.getText().toString());
        // a quick short drag is no tap
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A 40-pixel move released at once; the idle below lets any delayed work run, and still no
        // dialog may appear.
        touch(MotionEvent.ACTION_MOVE, 45, 5);
        touch(MotionEvent.ACTION_UP, 45, 5);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());

        // a tap held a little longer than a tenth of a second, with the finger still
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // Real time passes here, since the event times carry none.
        Thread.sleep(150);
        touch(MotionEvent.ACTION_UP, 5, 5);
        shadowOf(getMainLooper()).idle();

        Dialog dashboard = ShadowDialog.getLatestDialog();
        assertTrue(dashboard.isShowing());
        dashboard.findViewById(vn.wellano.sdk.R.id.img_close).performClick();
        assertFalse(dashboard.isShowing());
    }

    @Test
    public void dragBeyondTheScreenIsClamped() {
        // The expected margins below take the button as 50 pixels wide and tall.
        int size = 50;
        int width = button.getResources().getDisplayMetrics().widthPixels;
        int height = button.getResources().getDisplayMetrics().heightPixels;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A move to three times the screen size must stop at width - 50 and height - 50, such as
        // 270 on a 320-pixel-wide screen.
        touch(MotionEvent.ACTION_MOVE, width * 3, height * 3);
        assertEquals(width - size, margins().leftMargin);
        assertEquals(height - size, margins().topMargin);
        // A move to negative coordinates stops at margin 0 on both axes.
        touch(MotionEvent.ACTION_MOVE, -width, -height);
        assertEquals(0, margins().leftMargin);
        assertEquals(0, margins().topMargin);
    }

    @Test
    public void releaseSlidesToTheNearestEdge() {
        int maxX = button.getResources().getDisplayMetrics().widthPixels - 50;
        int maxY = button.getResources().getDisplayMetrics().heightPixels - 50;
        int midX = maxX / 2;
        int midY = maxY / 2;
        // {drop x, drop y, expected left margin, expected top margin}
        int[][] cases = {
                {10, midY, 0, midY},
                {maxX - 10, midY, maxX, midY},
                {midX, 10, midX, 0},
                {midX, maxY - 10, midX, maxY},
        };
        // Each drop lies 10 pixels from one edge and halfway along the other axis, so a drop at x
        // 10 must end at left margin 0 with the top margin still midY.
        for (int[] c : cases) {
            // the finger holds the button by its top-left corner
            touch(MotionEvent.ACTION_DOWN, margins().leftMargin, margins().topMargin);
            touch(MotionEvent.ACTION_MOVE, c[0], c[1]);
            touch(MotionEvent.ACTION_UP, c[0], c[1]);
            // One second of looper time lets the slide finish before the margins are read.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(c[2], margins().leftMargin);
            assertEquals(c[3], margins().topMargin);
        }
    }
}
