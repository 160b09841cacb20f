/*
 * Skips one layout pass when an image is swapped for another of the same intrinsic size on
 * platforms older than Ice Cream Sandwich. setImageDrawable sets a one-shot flag before handing
 * off to the superclass. The overridden requestLayout then consumes that flag, skipping the parent
 * call once.
 */
package com.velvoria.snapshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OptimizedImageView extends ImageView {

    private boolean mIgnoreNextRequestLayout = false;

    public OptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawable(Drawable newDrawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Drawable oldDrawable = getDrawable();
            if (oldDrawable != null && newDrawable != null && oldDrawable != newDrawable) {
                int oldWidth = oldDrawable.getIntrinsicWidth();
                int oldHeight = oldDrawable.getIntrinsicHeight();
                // The flag is only set when both drawables exist and differ; otherwise it keeps
                // its earlier value.
                mIgnoreNextRequestLayout = oldHeight == newDrawable.getIntrinsicHeight() && oldWidth == newDrawable.getIntrinsicWidth();
            }
        }

        super.setImageDrawable(newDrawable);
    }


    @Override
    public void requestLayout() {
        if (!mIgnoreNextRequestLayout)
            super.requestLayout();

        // Cleared on every call, so at most one request is dropped per swap and later changes
        // still trigger layout.
        mIgnoreNextRequestLayout = false;
    }
}
