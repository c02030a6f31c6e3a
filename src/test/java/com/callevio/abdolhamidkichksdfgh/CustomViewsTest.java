/*
 * Checks how the app's custom views measure, draw and scroll inside a Robolectric activity:
 * AspectRatioImageView sizing, the texture-limit probe in MaxTextureSizeLinearLayout, and how
 * NestedScrollWebView hands vertical drags to a nested-scrolling parent. imageView builds a view
 * from an attribute set and a bitmap of known pixel size, measure feeds it exact specs, and each
 * assertion pins a worked size. The scrolling test sends raw touch events through touch and reads
 * what ScrollingParent recorded.
 */
package com.callevio.abdolhamidkichksdfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The drawable's target density is set to the bitmap's own, so its intrinsic size equals its
     * pixel size; otherwise it would be scaled to the display density and every expected ratio
     * would shift.
     */
    private AspectRatioImageView imageView(String match, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ar_match, match).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // Width led: the 320 width is kept and the height follows 480/640, so 320 * 0.75 = 240,
        // ignoring the 1000 offered.
        AspectRatioImageView widthLed = imageView("width", 640, 480);
        measure(widthLed, 320, 1000);
        assertEquals(320, widthLed.getMeasuredWidth());
        assertEquals(240, widthLed.getMeasuredHeight());

        // Height led: the 240 height is kept and the width follows 640/480, so 240 * 4 / 3 = 320.
        AspectRatioImageView heightLed = imageView("height", 640, 480);
        measure(heightLed, 1000, 240);
        assertEquals(320, heightLed.getMeasuredWidth());
        assertEquals(240, heightLed.getMeasuredHeight());

        // Both dimensions: a 2:1 drawable in a 300 by 300 space fits as 300 by 150.
        AspectRatioImageView both = imageView("width|height", 200, 100);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Padding comes out of the given size, not on top of it.
        both.setPadding(10, 10, 10, 10);
        // Content is 300 - 20 = 280 wide, so 140 high, plus 20 of vertical padding gives 160.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(160, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        // ar_parent names an ancestor by id, and ar_parent_fraction_x is the share of that
        // ancestor's width allowed as a cap.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ar_match, "width|height")
                .addAttribute(R.attr.ar_parent, "@id/podcast_pref_content")
                .addAttribute(R.attr.ar_parent_fraction_x, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ((BitmapDrawable) view.getDrawable()).setTargetDensity(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).getDensity());
        // Horizontal padding only, so the cap applies to content width and the height carries no
        // padding.
        view.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.podcast_pref_content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(view);
        measure(view, 300, 300);
        // Width cap 400 * 0.5 - 20 = 180 of content, plus the padding.
        assertEquals(200, view.getMeasuredWidth());
        // The square drawable makes the content height equal the capped content width: 180.
        assertEquals(180, view.getMeasuredHeight());

        // In a window with no ancestor of that id, nothing caps it.
        ancestor.removeView(view);
        activity.setContentView(view);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        // Uncapped: 300 wide leaves 280 of content, and the square drawable gives 280 high with no
        // vertical padding.
        assertEquals(280, view.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLayoutRecordsHardwareLimitsThenStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        // A bitmap canvas is not hardware accelerated; the layout then records 2048 as the width
        // limit and turns off its own drawing, so the probe runs only once.
        layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
        assertEquals(2048, TextureLimits.maxWidth);

        layout = new MaxTextureSizeLinearLayout(activity, null);
        // A canvas claiming hardware acceleration with 8192 by 4096 limits; a fresh layout copies
        // these into TextureLimits, whose fields are static and so shared by every layout.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 8192;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 4096;
            }
        });
        assertTrue(layout.willNotDraw());
        assertEquals(8192, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
    }

    /** A parent that takes part in vertical nested scrolling and records what it is offered. */
    static class ScrollingParent extends FrameLayout {
        int preScrollDy;
        int consumedDy;
        int unconsumedDy;
        int consumeBefore;

        ScrollingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrollDy = dy;
            consumed[1] = consumeBefore;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumedDy = dyConsumed;
            unconsumedDy = dyUnconsumed;
        }
    }

    /**
     * Builds one event at x = 10 and calls onTouchEvent directly, skipping dispatch; recycle
     * returns the event to the pool.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void nestedScrollWebViewOffersDragsToItsParent() {
        ScrollingParent parent = new ScrollingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        parent.addView(webView);
        activity.setContentView(parent);

        parent.consumeBefore = 5;
        // DOWN starts a vertical nested scroll; moving from 500 to 480 is dy 20, of which the
        // parent takes 5 first and the page consumes the other 15, leaving 0 unconsumed; UP ends
        // the nested scroll.
        touch(webView, MotionEvent.ACTION_DOWN, 500);
        assertTrue(webView.hasNestedScrollingParent());
        touch(webView, MotionEvent.ACTION_MOVE, 480);
        assertEquals(20, parent.preScrollDy);
        assertEquals(15, parent.consumedDy);
        assertEquals(0, parent.unconsumedDy);
        touch(webView, MotionEvent.ACTION_UP, 480);
        assertFalse(webView.hasNestedScrollingParent());

        // At the top a downward drag cannot scroll the page: all of it goes to the parent.
        parent.consumeBefore = 0;
        touch(webView, MotionEvent.ACTION_DOWN, 500);
        // Moving from 500 to 530 is dy -30; the parent takes 0 first and the page consumes 0, so
        // all -30 come back unconsumed.
        touch(webView, MotionEvent.ACTION_MOVE, 530);
        assertEquals(-30, parent.preScrollDy);
        assertEquals(0, parent.consumedDy);
        assertEquals(-30, parent.unconsumedDy);
    }
}
