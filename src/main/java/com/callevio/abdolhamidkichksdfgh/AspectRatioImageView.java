/*
 * Sizes an ImageView to the aspect ratio of its drawable, driven by attributes read once in the
 * constructor. onMeasure takes the space offered by the parent minus padding and can cap it at a
 * fraction of a chosen ancestor's size. It then derives the dependent dimension from the
 * drawable's intrinsic width and height. It hands ImageView an EXACTLY spec for that dimension and
 * leaves measuring unchanged when no flag is set or the drawable has no usable size.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of the ancestor whose size limits the image; -1, the default when the attribute is
     * absent, turns the limit off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height, default 1; when both are 1 the ancestor search
     * is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView,
                defStyle, 0);

        // ar_match is a bit set: bit 1 sets matchWidth and bit 2 sets matchHeight. With both
        // set, the image is fitted inside the box. The default 0 leaves normal ImageView
        // measuring.
        this.matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_ar_match, 0) & 0x00000001) == 0x00000001);
        this.matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_ar_match, 0) & 0x00000002) == 0x00000002);
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ar_parent, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ar_parent_fraction_x, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ar_parent_fraction_y, 1);

        // All values are copied into fields first, because the TypedArray must not be touched
        // after recycle.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int extraWidth = getPaddingLeft() + getPaddingRight();
        final int extraHeight = getPaddingTop() + getPaddingBottom();

        // The spec mode is not consulted, so the size of an AT_MOST or UNSPECIFIED spec is used as
        // the available content space too, clamped at 0 after padding.
        double layoutWidth = (double)( Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - extraWidth) );
        double layoutHeight = (double)( Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - extraHeight) );

        // Limit the available size to a fraction of the ancestor with the configured id
        if ( (this.parentId != -1) && ( (this.widthRatio != 1) || (this.heightRatio != 1) ) )
        {
            View current = (View)getParent();
            while (current != null)
            {
                // Only the nearest ancestor with the id is used; the break ends the walk even when
                // it has no LayoutParams.
                if (current.getId() == this.parentId)
                {
                    ViewGroup.LayoutParams lp = current.getLayoutParams();

                    if (lp != null)
                    {
                        // A MATCH_PARENT or WRAP_CONTENT size is negative, so it falls back to the
                        // measured size; e.g. measured 1000, fraction 0.5, padding 20 gives 480.
                        double maxWidth = (double)lp.width;
                        double maxHeight = (double)lp.height;

                        if (maxWidth > 0)
                        {
                            maxWidth *= this.widthRatio;
                            maxWidth -= extraWidth;
                        }
                        else
                        {
                            maxWidth = (double)current.getMeasuredWidth();
                            maxWidth *= this.widthRatio;
                            maxWidth -= extraWidth;
                        }

                        if (maxHeight > 0)
                        {
                            maxHeight *= this.heightRatio;
                            maxHeight -= extraHeight;
                        }
                        else
                        {
                            maxHeight = (double)current.getMeasuredHeight();
                            maxHeight *= this.heightRatio;
                            maxHeight -= extraHeight;
                        }

                        // The limit only shrinks the space, and a non-positive limit, such as an
                        // ancestor not yet measured, is ignored.
                        if ( (maxHeight > 0) && (layoutHeight > maxHeight) )
                        {
                            layoutHeight = maxHeight;
                        }

                        if ( (maxWidth > 0) && (layoutWidth > maxWidth) )
                        {
                            layoutWidth = maxWidth;
                        }
                    }
                    break;
                }

                current = (current.getParent() instanceof View) ? (View)current.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null)
        {
            // Fit inside: the smaller scale wins; a 200x100 drawable in 300x300 gives factors 1.5
            // and 3, so 300x150 plus padding.
            if (this.matchWidth && this.matchHeight)
            {
                final double drawableWidth = (double)d.getIntrinsicWidth();
                final double drawableHeight = (double)d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, and those fall back to normal
                // ImageView measuring.
                if ( (drawableWidth > 0) && (drawableHeight > 0) )
                {
                    final double factor = Math.min( Math.abs(layoutWidth / drawableWidth),
                                                    Math.abs(layoutHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds the non-negative product to the
                    // nearest pixel.
                    final int w = extraWidth + (int)(factor * drawableWidth + 0.5);
                    final int h = extraHeight + (int)(factor * drawableHeight + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.matchWidth)
            {
                final double drawableWidth = (double)d.getIntrinsicWidth();
                final double drawableHeight = (double)d.getIntrinsicHeight();

                if (drawableWidth > 0)
                {
                    // Width keeps the incoming spec and height follows it; layoutWidth 400 with a
                    // 200x100 drawable gives 200 plus padding.
                    final int h = extraHeight + (int) (layoutWidth * drawableHeight / drawableWidth + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.matchHeight)
            {
                final double drawableWidth = (double)d.getIntrinsicWidth();
                final double drawableHeight = (double)d.getIntrinsicHeight();

                if (drawableHeight > 0)
                {
                    // Mirror of the width case: height keeps its spec and width is derived, e.g.
                    // layoutHeight 300 with 200x100 gives 600 plus padding.
                    final int w = extraWidth + (int) (layoutHeight * drawableWidth / drawableHeight + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // No ar_match flag set, so the size comes from plain ImageView measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
