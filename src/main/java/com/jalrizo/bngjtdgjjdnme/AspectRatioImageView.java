/*
 * Measures an ImageView so that its box follows the aspect ratio of its drawable. The constructor
 * reads the adjust flags, an optional ancestor id and two ratios from the styled attributes.
 * onMeasure first may shrink the available content size to a fraction of that ancestor's size. It
 * then turns width, height or both into EXACTLY specs in proportion to the drawable's intrinsic
 * size. It falls back to plain ImageView measuring when there is no drawable, no flag is set, or
 * the intrinsic size needed is not positive.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can change its width or height based on the width or
 * height of the Drawable that is set inside of it.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean adjustHeightToWidth;
    private final boolean adjustWidthToHeight;
    /**
     * Stays -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int     parentViewId;
    /**
     * Multipliers applied to the ancestor's size; when both are 1.0 the lookup is skipped, because
     * the cap would be the ancestor's full size.
     */
    private final double  widthRatio;
    private final double  heightRatio;

    public AspectRatioImageView(Context ctx, AttributeSet atts)
    {
        this(ctx, atts, 0);
    }

    public AspectRatioImageView(Context ctx, AttributeSet atts,
            int definedStyle)
    {
        super(ctx, atts, definedStyle);

        TypedArray styledAtts = ctx.obtainStyledAttributes(atts, R.styleable.AspectRatioImageView, definedStyle, 0);

        // flag 1: derive the height from the width, flag 2: derive the width from the height
        this.adjustHeightToWidth = (styledAtts.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;

        // An adjust value of 3 sets both flags (3 & 1 == 1 and 3 & 2 == 2), which selects the
        // fit-inside branch in onMeasure.
        this.adjustWidthToHeight = (styledAtts.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

        this.parentViewId = styledAtts.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        this.widthRatio   = styledAtts.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio  = styledAtts.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // All reads from styledAtts must happen before this, since the TypedArray is handed back
        // for reuse.
        styledAtts.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = android.view.View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = android.view.View.MeasureSpec.getMode(heightMeasureSpec);
        int widthAllottedBySpec = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int heightAllottedBySpec = android.view.View.MeasureSpec.getSize(heightMeasureSpec);

        final int widthPadding    = this.getPaddingLeft() + this.getPaddingRight();
        final int heightPadding   = this.getPaddingTop() + this.getPaddingBottom();

        // The desired sizes are content sizes, with padding removed; padding is added back when
        // the final specs are built.
        double desiredWidth  = android.view.View.MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double desiredHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if (
                this.parentViewId != -1 &&
                (
                        this.widthRatio != 1.0 ||
                        this.heightRatio != 1.0
                )
        )
        {
            // Walk up the view hierarchy to find the referenced parent view.

            View parentViewRef = this.getParent() instanceof View ? (View) this.getParent() : null;

            // Climbs one parent at a time until an ancestor with the configured id is found or a
            // non-View parent ends the walk.
            while (parentViewRef != null)
            {
                if (parentViewRef.getId() == this.parentViewId)
                {
                    ViewGroup.LayoutParams parentSpec = parentViewRef.getLayoutParams();

                    if (parentSpec != null)
                    {
                        double parentWidth = 0.0;
                        double parentHeight = 0.0;

                        // A positive layout width is an explicit pixel size; MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) fall through to the measured width. For example, width
                        // 400, ratio 0.5 and padding 20 give 180.
                        if (parentSpec.width > 0)
                        {
                            parentWidth = parentSpec.width * this.widthRatio - widthPadding;
                        }
                        else
                        {
                            // No explicit width in the layout parameters, use the measured one.
                            parentWidth = parentViewRef.getMeasuredWidth() * this.widthRatio - widthPadding;
                        }

                        if (parentSpec.height > 0)
                        {
                            parentHeight = parentSpec.height * this.heightRatio - heightPadding;
                        }
                        else
                        {
                            // If the ancestor has not been measured yet, this yields zero or less,
                            // and the > 0 checks below then ignore it.
                            parentHeight = parentViewRef.getMeasuredHeight() * this.heightRatio - heightPadding;
                        }

                        // The ancestor only caps the size; a smaller spec size is never enlarged.
                        if (parentHeight > 0 && desiredHeight > parentHeight)
                        {
                            desiredHeight = parentHeight;
                        }

                        if (parentWidth > 0 && desiredWidth > parentWidth)
                        {
                           desiredWidth = parentWidth;
                        }
                    }

                    // Stops at the first matching ancestor, even when it has no layout params.
                    break;
                }

                parentViewRef = parentViewRef.getParent() instanceof View ? (View) parentViewRef.getParent() : null;
            }
        }

        // If both 'adjustHeightToWidth' and 'adjustWidthToHeight' are set,
        // the view's layout area is scaled in the same proportion width- and
        // height-wise until both fit wholly into the available rectangle,
        // which matches the image area proportions.

        Drawable drawableToBeRendered = this.getDrawable();

        if (drawableToBeRendered != null)
        {
            if (this.adjustHeightToWidth && this.adjustWidthToHeight)
            {
                final double intrinsicWidth = drawableToBeRendered.getIntrinsicWidth();
                final double intrinsicHeight = drawableToBeRendered.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Scale to fit horizontally and vertically but maintain
                    // aspect ratio.
                    double finalWidth   = 0;
                    double finalHeight  = 0;
                    // Math.abs keeps the scale non-negative when padding exceeds the spec size.
                    // Example: desired 300x300 and intrinsic 600x400 give scales 0.5 and 0.75; min
                    // 0.5 yields 300x200.
                    double scaleWidth   = Math.abs(desiredWidth / intrinsicWidth);
                    double scaleHeight  = Math.abs(desiredHeight / intrinsicHeight);
                    double scale        = Math.min(scaleWidth, scaleHeight);

                    finalWidth  = intrinsicWidth * scale;
                    finalHeight = intrinsicHeight * scale;

                    // Adding .5 before the int cast rounds to the nearest pixel; the padding is
                    // then added back so the spec covers the whole view.
                    super.onMeasure(
                            android.view.View.MeasureSpec.makeMeasureSpec((int) (finalWidth + .5) + widthPadding, MeasureSpec.EXACTLY),
                            android.view.View.MeasureSpec.makeMeasureSpec((int) (finalHeight + .5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustHeightToWidth)
            {
                final double intrinsicWidth = drawableToBeRendered.getIntrinsicWidth();

                if (intrinsicWidth > 0)
                {
                    // Width spec is kept and height derived: desired width 200 with intrinsic
                    // 400x300 gives 200 * 300 / 400 = 150, plus vertical padding.
                    double newHeight = desiredWidth * drawableToBeRendered.getIntrinsicHeight() / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec, android.view.View.MeasureSpec.makeMeasureSpec((int) (newHeight + .5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustWidthToHeight)
            {
                final double intrinsicHeight = drawableToBeRendered.getIntrinsicHeight();

                if (intrinsicHeight > 0)
                {
                    // The mirror case keeps the height spec: desired height 150 with intrinsic
                    // 400x300 gives 150 * 400 / 300 = 200, plus horizontal padding.
                    double newWidth = desiredHeight * drawableToBeRendered.getIntrinsicWidth() / intrinsicHeight;
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec((int) (newWidth + .5) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
