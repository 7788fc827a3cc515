/*
 * Clips its children to a rectangle with 8dp rounded corners. onSizeChanged rebuilds the path at
 * the new size, and dispatchDraw clips the canvas to it before the children draw, so child content
 * in the corners is cut off. Before the first size change the path is null and nothing is clipped.
 */
package com.aldevia.qdq.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ClippedRelativeLayout extends RelativeLayout {
    private Path path;

    public ClippedRelativeLayout(Context context) {
        super(context);
    }

    public ClippedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClippedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClippedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 8dp corner radius
        float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, Resources.getSystem().getDisplayMetrics()); // px

        // The radius uses the system display metrics: at density 2.0, 8 dp is 16 px. The path is
        // rebuilt on each size change so it matches the current bounds.
        path = new Path();
        path.addRoundRect(
                new RectF(0, 0, w, h),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (path != null) {
            // Only the children are clipped; the background drawn before dispatchDraw keeps square
            // corners.
            canvas.clipPath(path);
        }

        super.dispatchDraw(canvas);
    }
}
