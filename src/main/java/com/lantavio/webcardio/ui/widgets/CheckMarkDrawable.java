/*
 * Draws a white, anti-aliased, stroked check mark whose shape and rotation follow the progress
 * field, which runs from 0 to 1. CheckMarkView writes progress while animating and then calls
 * invalidateSelf, so each frame redraws through the view's callback. Stroke width and bar lengths
 * come from dimension resources. onBoundsChange caches the size that draw needs to centre the
 * mark.
 */
package com.lantavio.webcardio.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lantavio.webcardio.R;

class CheckMarkDrawable extends Drawable
{
    private final Path path = new Path();

    private final Paint paint = new Paint();

    private final float strokeWidth;

    private final float longBarLength;
    private final float shortBarLength;

    private float boundsWidth;
    private float boundsHeight;

    /**
     * Package-private so the animator in CheckMarkView can set it directly; 0 and 1 are the two
     * rest values.
     */
    float progress;

    public CheckMarkDrawable(Context context) {
        Resources resources = context.getResources();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        strokeWidth = resources.getDimensionPixelSize(R.dimen.stroke_width);
        paint.setStrokeWidth(strokeWidth);
        longBarLength = resources.getDimensionPixelSize(R.dimen.long_check_mark_bar);
        shortBarLength = resources.getDimensionPixelSize(R.dimen.short_check_mark_bar);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        boundsWidth  = bounds.width();
        boundsHeight = bounds.height();
    }
    @Override
    public void draw(Canvas canvas) {

        path.rewind();
        path.lineTo(0, -strokeWidth);
        // The gap below the long bar closes as progress grows: with a stroke width of 10, the bar
        // starts at y -22 at progress 0 and at y -10 at progress 1.
        path.moveTo(0, -strokeWidth * 2.2f + strokeWidth * 1.2f * progress);
        path.lineTo(0, -longBarLength);
        // The short bar grows from zero to cos 35°, about 0.82, times its full length.
        float x = (float) Math.cos(Math.toRadians(35)) * (shortBarLength * progress);
        path.moveTo(0, -strokeWidth / 2);
        path.lineTo(-x, -strokeWidth / 2);


        float offsetY = boundsHeight - (longBarLength + strokeWidth * 2.2f);

        canvas.save();
        canvas.translate(0, offsetY * 0.225f);
        canvas.translate(boundsWidth / 2, boundsHeight / 2);

        // At progress 1 the path turns 395 degrees, one full turn plus 35, around a point on the
        // vertical axis set by offsetY.
        float angle = 395 * progress;
        float pivot = -offsetY * 0.1f;
        canvas.rotate(angle, 0, pivot);
        canvas.drawPath(path, paint);
        canvas.restore();

    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
