package com.lorlezo.iSnap2.utils.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for the full screen picture: the picture starts fitted and centred, two fingers zoom
 * it (up to 5x) around their middle, one finger moves a zoomed picture. The picture never leaves
 * a gap at an edge it covers, and stays centred along a side it doesn't fill.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    private Matrix imageMatrix;
    private ScaleGestureDetector scaleDetector;

    /** Zoom relative to the fitted picture (1 = fitted). */
    private float zoom = 1f;

    private final PointF lastTouch = new PointF();
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        fitImageToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also reached through setImageBitmap; called by the super constructor before init.
        if (imageMatrix != null) {
            fitImageToView();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImageToView();
    }

    /**
     * Scales the picture to fit the view and centres it; the zoom starts over.
     */
    private void fitImageToView() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        zoom = 1f;

        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            imageMatrix.reset();
            setImageMatrix(imageMatrix);
            return;
        }

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouch.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    imageMatrix.postTranslate(x - lastTouch.x, y - lastTouch.y);
                    keepImageInView();
                    setImageMatrix(imageMatrix);
                }
                lastTouch.set(x, y);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The finger that moved the picture was lifted: continue with another one, without
                // a jump.
                int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    int newIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouch.set(event.getX(newIndex), event.getY(newIndex));
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                performClick();
                break;

            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            default:
                break;
        }

        // A zoomed picture keeps the gesture, so a scrolling parent doesn't take it over.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(zoom > 1f || scaleDetector.isInProgress());
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Moves the picture back so that it covers the view where it is large enough, and centres it
     * along a side where it is smaller than the view.
     */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);

        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        imageMatrix.postTranslate(getCorrection(bounds.left, bounds.right, viewWidth),
                getCorrection(bounds.top, bounds.bottom, viewHeight));
    }

    private static float getCorrection(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            float factor = newZoom / zoom;
            zoom = newZoom;

            imageMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop());
            keepImageInView();
            setImageMatrix(imageMatrix);
            return true;
        }
    }
}
