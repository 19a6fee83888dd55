/*
 * Draws a filled circle in a settable colour, primary by default, with an animated
 * CheckMarkDrawable on top, and implements Checkable. setChecked and toggle start a 600 ms
 * decelerating animation that moves the drawable's progress to 1 when becoming checked or to 0
 * when becoming unchecked. The view registers as the drawable's callback and accepts it in
 * verifyDrawable, which lets invalidateSelf in each animation frame redraw the view. A size change
 * resizes both the fill rectangle and the drawable. On API 21 and above it also clips the view to
 * an oval outline.
 */
package com.lantavio.webcardio.ui.widgets;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.lantavio.webcardio.R;

public class CheckMarkView extends FrameLayout implements Checkable
{
    private final CheckMarkDrawable checkMarkDrawable;

    private final Paint fillPaint = new Paint();

    private final RectF bounds = new RectF();

    private boolean checked;

    private int color;

    public CheckMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout, as a ViewGroup, skips onDraw by default; without this line neither the
        // circle nor the mark would appear.
        setWillNotDraw(false);
        color = ContextCompat.getColor(context, R.color.colorPrimary);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        checkMarkDrawable = new CheckMarkDrawable(context);
        checkMarkDrawable.setCallback(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkMarkDrawable.setBounds(0, 0, w, h);
        bounds.set(0, 0, w, h);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider()
            {
                @TargetApi(21)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });

            setClipToOutline(true);
        }
    }

    public void setColor(int color)
    {
        this.color = color;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return who == checkMarkDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Using half the width as the corner radius makes a circle when the view is square.
        final float radius = bounds.width() / 2;
        fillPaint.setColor(color);
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        checkMarkDrawable.draw(canvas);
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Only a change of state animates; the flag itself is flipped inside animateCheck.
        if (this.checked != checked) animateCheck();
    }

    @Override
    public void toggle()
    {
        // Always animates, flipping the state on every call.
        animateCheck();
    }



    private void animateCheck()
    {
        AnimatorSet animatorSet = new AnimatorSet();
        final CheckMarkDrawable drawable = checkMarkDrawable;
        // The target is read before checked flips, so an unchecked view animates from its current
        // progress to 1.
        ValueAnimator animator = ValueAnimator.ofFloat(drawable.progress, checked ? 0f : 1f);
        animator.addUpdateListener((updatedAnimation) ->
                {
                    drawable.progress = (float) updatedAnimation.getAnimatedValue();
                    drawable.invalidateSelf();
                });
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(600);
        animatorSet.playTogether(animator);
        animatorSet.start();
        // Flipped at once, so isChecked reports the new state while the animation is still
        // running.
        this.checked = !this.checked;
    }
}
