/*
 * Measures itself to the width offered and to a height that keeps the drawable's aspect ratio,
 * plus the vertical padding.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

//An image view as wide as its parent allows, as high as its image's proportions ask
public class ResizableImageView extends AppCompatImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // With no image or no intrinsic width, the default measuring applies, which also avoids
        // dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer arithmetic: a width of 1080 and a 400×300 image give 1080 * 300 / 400 = 810.
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }
}
