/*
 * Custom view that paints one bitmap, unscaled, at its top-left corner; setBitmap only stores the
 * reference, so a new image appears on the next draw pass.
 */
package com.ralretix.adpro.itrace.compoundviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ImageCanvas extends View {
    private Bitmap mBitmap;

    public ImageCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap){
        mBitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas){
        if(mBitmap != null){
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }
}
