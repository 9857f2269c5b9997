package com.lorlezo.iSnap2.utils.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.lorlezo.iSnap2.R;

/**
 * Round progress bar: a grey ring with an arc in the primary colour from 12 o'clock clockwise,
 * whose length shows where the progress lies between min and max (a full ring at max). The view
 * is drawn as a square in the middle of its bounds.
 */
public class CircleProgressBar extends View {

    private static final float STROKE_WIDTH_DP = 8f;
    private static final long ANIMATION_DURATION_MILLIS = 1500;
    private static final int TRACK_COLOR = Color.parseColor("#E0E0E0");

    private int min = 0;
    private int max = 100;
    private float progress = 0f;

    private Paint trackPaint;
    private Paint progressPaint;
    private final RectF arcBounds = new RectF();
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        super(context);
        init(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP,
                context.getResources().getDisplayMetrics());

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(TRACK_COLOR);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * The value of an empty ring.
     */
    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    /**
     * The value of a full ring.
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * The progress shown now (may be between two animation steps).
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Moves the arc from the current progress to the new one (kept between min and max) in 1.5
     * seconds, slowing down at the end. A running animation stops where it is and the new one
     * starts from there.
     */
    public void setProgressWithAnimation(float newProgress) {
        float target = Math.max(Math.min(min, max), Math.min(Math.max(min, max), newProgress));

        if (animator != null) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(ANIMATION_DURATION_MILLIS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(contentWidth, contentHeight) - trackPaint.getStrokeWidth();
        if (diameter <= 0) {
            return;
        }

        float left = getPaddingLeft() + (contentWidth - diameter) / 2f;
        float top = getPaddingTop() + (contentHeight - diameter) / 2f;
        arcBounds.set(left, top, left + diameter, top + diameter);

        canvas.drawOval(arcBounds, trackPaint);

        float range = max - min;
        float fraction = range == 0 ? 0 : (progress - min) / range;
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (fraction > 0) {
            canvas.drawArc(arcBounds, -90f, 360f * fraction, false, progressPaint);
        }
    }
}
