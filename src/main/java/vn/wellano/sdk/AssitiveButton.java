/*
 * Makes a button that the user can drag around a FrameLayout by rewriting its left and top
 * margins, and that slides to the nearest screen edge when released. The touch listener records
 * the press on ACTION_DOWN, moves and clamps the button on ACTION_MOVE, and calls moveToEdge on
 * ACTION_UP. Those steps share xDelta, yDelta, xActionDown, yActionDown and dragged, so a press
 * must begin with ACTION_DOWN. The listener returns false, so the button's own click handling runs
 * afterwards and reads dragged to decide whether a tap opens the dashboard. The parent must supply
 * FrameLayout.LayoutParams, since the code casts its layout params to that type.
 */
package vn.wellano.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;

public class AssitiveButton extends Button {

    /**
     * Offset from the finger's raw position to the button's margins at ACTION_DOWN, so that each
     * move keeps the grabbed point under the finger.
     */
    int xDelta;
    int yDelta;
    /**
     * Bounds for leftMargin and topMargin that keep the whole button on screen; setupButton sets
     * them, and moveToEdge uses the maxima as the right and bottom targets.
     */
    int minXMargin;
    int maxXMargin;
    int minYMargin;
    int maxYMargin;
    int buttonSizeDp = 50;

    Context mContext;

    /**
     * Raw position of the press, used as the origin for the touch-slop test.
     */
    int xActionDown, yActionDown;
    boolean dragged;

    public AssitiveButton(Context context) {
        super(context);
        Log.e("stk", "AssitiveButton(Context context)");
        // Must be set before setupButton, which reads display metrics through it.
        mContext = context;
        setupButton();
    }

    public AssitiveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e("stk", "AssitiveButton(Context context, AttributeSet attrs)");
        mContext = context;
        setupButton();
    }

    public AssitiveButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.e("stk", "AssitiveButton(Context context, AttributeSet attrs, int defStyle)");
        mContext = context;
        setupButton();
    }

    public void setupButton() {
        // Example: 50 dp at density 2.0 gives 100 px, so on a 720 x 1280 screen the margins range
        // over 0..620 and 0..1180.
        int buttonSize = (int) (buttonSizeDp * mContext.getResources().getDisplayMetrics().density);
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        minXMargin = 0;
        minYMargin = 0;
        maxXMargin = screenWidth - buttonSize;
        maxYMargin = screenHeight - buttonSize;

        setBackgroundResource(R.drawable.ic_mycgo);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press that moved no further than the touch slop (not a drag) opens the dashboard
                if (!dragged) {

                    CGO.showDashboard(mContext);
                }

                Log.e("stk", "resolution=" + mContext.getResources().getDisplayMetrics().widthPixels + "x" + mContext.getResources().getDisplayMetrics().heightPixels);
            }
        });

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();

                int _xDelta;
                int _yDelta;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The click check reads dragged, which the moves of this press set.
                    xActionDown = X;
                    yActionDown = Y;
                    dragged = false;
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                    // Example: a finger at x 300 over a margin of 250 gives xDelta 50; moving the
                    // finger to 400 then sets the margin to 350.
                    xDelta = X - lParams.leftMargin;
                    yDelta = Y - lParams.topMargin;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                    _xDelta = X - xDelta;
                    _yDelta = Y - yDelta;
                    int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
                    // The OR keeps dragged true once any move of this press leaves the slop
                    // square, even if the finger comes back.
                    dragged |= Math.abs(X - xActionDown) > slop || Math.abs(Y - yActionDown) > slop;

                    // Keep the button inside the screen bounds
                    if (_xDelta < minXMargin)
                        _xDelta = minXMargin;
                    else if (_xDelta > maxXMargin)
                        _xDelta = maxXMargin;

                    if (_yDelta < minYMargin)
                        _yDelta = minYMargin;
                    else if (_yDelta > maxYMargin)
                        _yDelta = maxYMargin;

                    lParams.leftMargin = _xDelta;
                    lParams.topMargin = _yDelta;
                    v.setLayoutParams(lParams);
                    v.requestLayout();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Runs after every release, taps included.
                    moveToEdge();
                }
                // Returning false lets Button's own touch handling run, which fires onClick on
                // release after this listener has updated dragged.
                return false;
            }
        });

    }


    /**
     * Animates the button from its current margins to whichever of the four screen edges is
     * closest, changing only one margin.
     */
    public void moveToEdge() {
        int buttonSize = (int) (buttonSizeDp * mContext.getResources().getDisplayMetrics().density);
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        int xMarginLeft = lp.leftMargin;
        int xMarginRight = screenWidth - xMarginLeft - buttonSize;
        int yMarginTop = lp.topMargin;
        int yMarginBottom = screenHeight - yMarginTop - buttonSize;

        // Find the nearest screen edge
        int x = xMarginLeft;
        // x ends as the smallest of the four distances; on a tie the earlier branch below wins:
        // left, then right, top, bottom.
        if (x > xMarginRight) {
            x = xMarginRight;
        }
        if (x > yMarginTop) {
            x = yMarginTop;
        }
        if (x > yMarginBottom) {
            x = yMarginBottom;
        }

        Animation an = null;

        // Example: on a screen 1080 px wide with a 150 px button and leftMargin 800, the right
        // distance is 130; if top and bottom are larger, the right branch runs.
        if (x == xMarginLeft) {
            an = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    // Slides leftMargin to 0; OvershootInterpolator pushes interpolatedTime past 1
                    // briefly, so the margin dips below 0 before settling.
                    lp.leftMargin = (int) (xMarginLeft * (1 - interpolatedTime));
                    requestLayout();
                }
            };
        } else if (x == xMarginRight) {
            an = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    // Slides leftMargin from xMarginLeft to maxXMargin, the position that touches
                    // the right edge.
                    lp.leftMargin = maxXMargin - (int) ((maxXMargin - xMarginLeft) * (1 - interpolatedTime));
                    requestLayout();
                }
            };
        } else if (x == yMarginTop) {
            an = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    lp.topMargin = (int) (yMarginTop * (1 - interpolatedTime));
                    requestLayout();
                }
            };
        } else if (x == yMarginBottom) {
            an = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    lp.topMargin = maxYMargin - (int) ((maxYMargin - yMarginTop) * (1 - interpolatedTime));
                    requestLayout();
                }
            };
        }
        // One branch always matches, because x is copied from one of the four distances.
        an.setDuration(200); // in ms
        an.setInterpolator(new OvershootInterpolator());
        startAnimation(an);
    }

}
