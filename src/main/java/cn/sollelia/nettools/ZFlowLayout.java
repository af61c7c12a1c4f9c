/*
 * A ViewGroup that wraps its children into rows. onMeasure measures every child, then runs flow
 * without placing anything to get the total height of the rows. onLayout runs the same flow with
 * placing on, so both passes break rows at the same points whenever the widths agree. flow and
 * measureChildWithMargins both cast each child's params to MarginLayoutParams.
 */
package cn.sollelia.nettools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right with their margins, starting a new row where one is full.
 * Children are added with MarginLayoutParams.
 */
public class ZFlowLayout extends ViewGroup {

    public ZFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is measured against the whole parent spec with nothing counted as used,
            // so a child may be as wide as the layout. GONE children are measured too, though flow
            // skips them.
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With an UNSPECIFIED width, rowsWidth is Integer.MAX_VALUE, so rows never break and the
        // height is that of a single row.
        int rowsWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : width - getPaddingLeft() - getPaddingRight();
        int height = flow(rowsWidth, false) + getPaddingTop() + getPaddingBottom();
        // The width is taken from the spec as it is, whatever its mode, while the height is
        // resolved against its own spec.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows break at the final width, r - l minus the horizontal padding.
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /** Walks the children in rows of at most rowsWidth; places them when place is set. Returns the rows' height. */
    private int flow(int rowsWidth, boolean place) {
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // A new row starts only when the current row already holds a child, so a child wider
            // than the row sits alone on its own row. For example, with rowsWidth 100 and children
            // 60, 50 and 30 wide including margins: 60 goes at x 0, 50 would reach 110 so it
            // starts row two at x 0, and 30 then fits at x 50.
            if (x > 0 && x + childWidth > rowsWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            if (place) {
                // The child's edges sit inside its margins, which childWidth and rowHeight already
                // count.
                int left = getPaddingLeft() + x + lp.leftMargin;
                int top = getPaddingTop() + y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            x += childWidth;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        // The result is the height of all rows above plus the last row's height, and it is 0 when
        // no child is visible.
        return y + rowHeight;
    }
}
