/*
 * Sizes and places the children in wrapped rows through two passes that must agree. onMeasure
 * walks the visible children, starts a new row whenever the next one would overflow the width left
 * after padding, and adds up the rows into its own size. onLayout then applies the same break rule
 * against the final width to position each child. Both passes read the spacing fields that init
 * sets once, and each child's margins from its layout params, so a change to the gap or to the
 * break test in one pass needs the same change in the other.
 */
package com.lorlezo.iSnap2.utils.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, in their measured sizes, and starts a new row when the
 * next child doesn't fit the width (used for the keyword chips). Children keep their margins, and
 * there is a 4dp gap between children and between rows. Children added without layout params
 * wrap their content.
 */
public class FlowLayout extends ViewGroup {

    private static final float SPACING_DP = 4f;

    private int horizontalSpacing;
    private int verticalSpacing;

    public FlowLayout(Context context) {
        super(context);
        init(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Rounded to whole pixels so rows line up; for example 4dp at density 2.75 gives 11px.
        int spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SPACING_DP,
                context.getResources().getDisplayMetrics()));
        horizontalSpacing = spacing;
        verticalSpacing = spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Without a width limit everything goes into one row.
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int widestRow = 0;
        int totalHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Margin params go through measureChildWithMargins, so the child's width limit already
            // excludes its margins. Both calls subtract this view's padding, and the used space of
            // 0 means each child is measured against the full row, not what is left of it.
            boolean hasMargins = child.getLayoutParams() instanceof MarginLayoutParams;
            if (hasMargins) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            int childWidth = child.getMeasuredWidth() + getHorizontalMargins(child);
            int childHeight = child.getMeasuredHeight() + getVerticalMargins(child);

            // The rowWidth > 0 test keeps a child wider than the row alone on a row of its own
            // instead of leaving an empty row. Example with maxRowWidth 300 and spacing 10: widths
            // 120 and 120 give 120 + 10 + 120 = 250. A third child of width 80 then needs 250 + 10
            // + 80 = 340 > 300, so it starts a new row with rowWidth 80 and widestRow 250.
            if (rowWidth > 0 && rowWidth + horizontalSpacing + childWidth > maxRowWidth) {
                // New row.
                widestRow = Math.max(widestRow, rowWidth);
                totalHeight += rowHeight + verticalSpacing;
                rowWidth = childWidth;
                rowHeight = childHeight;
            } else {
                rowWidth += (rowWidth > 0 ? horizontalSpacing : 0) + childWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
        // Closes the last row, which the loop never ends. With no visible children both values
        // stay 0 and the view measures as just its padding.
        widestRow = Math.max(widestRow, rowWidth);
        totalHeight += rowHeight;

        // resolveSize keeps an EXACTLY size as given and caps the content size at an AT_MOST
        // limit.
        int width = resolveSize(widestRow + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int childWidth = child.getMeasuredWidth() + getHorizontalMargins(child);
            int childHeight = child.getMeasuredHeight() + getVerticalMargins(child);

            // Same break rule as onMeasure: x already holds the previous child's trailing gap, so
            // x + childWidth > maxRight means rowWidth + spacing + childWidth > the row width. The
            // first child of a row is always placed, even when it is too wide.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            // The child's box starts after its left and top margins and spans only its measured
            // size; the margins count only in the advance.
            int left = x + (params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).leftMargin : 0);
            int top = y + (params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).topMargin : 0);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

            x += childWidth + horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    /**
     * Children given plain layout params later (setLayoutParams) count as having no margins.
     */
    private static int getHorizontalMargins(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            return ((MarginLayoutParams) params).leftMargin + ((MarginLayoutParams) params).rightMargin;
        }
        return 0;
    }

    private static int getVerticalMargins(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            return ((MarginLayoutParams) params).topMargin + ((MarginLayoutParams) params).bottomMargin;
        }
        return 0;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) params);
        }
        return new LayoutParams(params);
    }

    /**
     * Returning false for other param types makes addView pass them through generateLayoutParams,
     * which keeps any margins they carry.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    /**
     * Layout params of the children: width, height and margins.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
