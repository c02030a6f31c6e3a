/*
 * WebView that acts as a nested scrolling child, so a scrolling parent can react to drags on web
 * content. Each NestedScrollingChild method forwards to a NestedScrollingChildHelper made in every
 * constructor. onTouchEvent starts a vertical nested scroll on down. It stops on up, cancel or
 * pointer changes. On each move it first offers the drag to the parent, then works out how much
 * the view takes itself and reports the rest back. lastTouchY and totalOffsetY carry state between
 * events of one gesture.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * The helper fills this with how far the view moved in the window during a dispatch; only
     * index 1 (y) is read.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Index 1 receives how much vertical distance the parent consumed in the pre-scroll.
     */
    private final int[] scrollConsumed = new int[2];
    private int lastTouchY;
    private NestedScrollingChildHelper nestedHelper;
    /**
     * Sum of this gesture's window movement, reset on each down.
     */
    private int totalOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        this.nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.nestedHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The copy is what the move path shifts by this step's window offsets and passes to
        // WebView; every branch recycles it.
        MotionEvent event = MotionEvent.obtain(motionEvent);
        int action = motionEvent.getActionMasked();
        // A down starts a new gesture with no accumulated offset.
        if (action == MotionEvent.ACTION_DOWN) {
            this.totalOffsetY = 0;
        }
        // y is read before the shift below, so deltas come from raw positions corrected through
        // lastTouchY.
        int y = (int) motionEvent.getY();
        // Down, up, cancel and pointer events reach WebView in this shifted form.
        motionEvent.offsetLocation(0.0f, this.totalOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = y;
                // Horizontal drags are never offered to the parent.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                event.recycle();
                return super.onTouchEvent(motionEvent);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                event.recycle();
                return super.onTouchEvent(motionEvent);
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastTouchY 500 and y 480 give
                // deltaY 20.
                int deltaY = this.lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    // The parent's share is removed first. If it took 15 of 20, only 5 remain for
                    // this view.
                    deltaY -= this.scrollConsumed[1];
                    event.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.totalOffsetY += this.scrollOffset[1];
                }
                int oldY = getScrollY();
                // The view's own movement in the window is taken out, so the next delta is not
                // distorted by the view sliding under the finger.
                this.lastTouchY = y - this.scrollOffset[1];
                // The scroll is clamped only at the top. With oldY 3 and deltaY -10, newScrollY is
                // 0, dyConsumed is -3 and dyUnconsumed is -7, which is offered to the parent. With
                // deltaY 5 all 5 is consumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastTouchY -= this.scrollOffset[1];
                    event.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.totalOffsetY += this.scrollOffset[1];
                }
                // WebView performs its own scrolling from the adjusted copy.
                boolean handled = super.onTouchEvent(event);
                event.recycle();
                return handled;
            default:
                event.recycle();
                return false;
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.nestedHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        this.nestedHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
