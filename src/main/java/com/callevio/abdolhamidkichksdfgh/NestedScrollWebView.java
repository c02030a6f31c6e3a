package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Forwards vertical drags to a nested-scrolling parent before and after the WebView scrolls
 * itself.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private int lastTouchY;
    private NestedScrollingChildHelper nestedHelper;
    /**
     * Sum of window shifts during the current gesture; added to each event so coordinates stay in
     * a fixed frame.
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
        // Type 0 is TYPE_TOUCH, matching start and stop below.
        return this.nestedHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        MotionEvent event = MotionEvent.obtain(motionEvent);
        int action = motionEvent.getActionMasked();
        // Action 0 is ACTION_DOWN, which starts a new gesture with no accumulated offset.
        if (action == 0) {
            this.totalOffsetY = 0;
        }
        int y = (int) motionEvent.getY();
        motionEvent.offsetLocation(0.0f, (float) this.totalOffsetY);
        switch (action) {
            case 0:
                this.lastTouchY = y;
                // Axis 2 is SCROLL_AXIS_VERTICAL; horizontal drags are never offered to the
                // parent.
                startNestedScroll(2);
                event.recycle();
                return super.onTouchEvent(motionEvent);
            case 1:
            // Up, cancel, and pointer down or up all end the nested scroll.
            case 3:
            case 5:
            case 6:
                stopNestedScroll();
                event.recycle();
                return super.onTouchEvent(motionEvent);
            case 2:
                // Positive when the finger moves up: lastTouchY 500, y 480 gives 20.
                int deltaY = this.lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed)) {
                    deltaY -= this.scrollOffset[1];
                    event.offsetLocation(0.0f, (float) this.scrollConsumed[1]);
                    this.totalOffsetY += this.scrollConsumed[1];
                }
                int oldY = getScrollY();
                this.lastTouchY = y - this.scrollConsumed[1];
                // Scroll cannot go above the top: oldY 10, deltaY -30 gives 0, dyConsumed -10,
                // dyUnconsumed -20 offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollConsumed)) {
                    this.lastTouchY -= this.scrollConsumed[1];
                    event.offsetLocation(0.0f, (float) this.scrollConsumed[1]);
                    this.totalOffsetY += this.scrollConsumed[1];
                }
                boolean handled = super.onTouchEvent(event);
                event.recycle();
                return handled;
            default:
                // Other actions such as hover and outside touches bypass the WebView and report
                // unhandled.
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
        return this.nestedHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.nestedHelper.stopNestedScroll(0);
    }
}
