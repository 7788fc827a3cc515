/*
 * Clips its children to a rounded rectangle whose corner radius is half the width, so a square
 * layout becomes a circle. onSizeChanged rebuilds the clip path for each new size, and
 * dispatchDraw applies it before the children draw. Until the first size change the path is null
 * and nothing is clipped.
 */
package com.aldevia.qdq.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CircularRelativeLayout extends RelativeLayout {
    private Path path;

    public CircularRelativeLayout(Context context) {
        super(context);
    }

    public CircularRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CircularRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A 200 px wide view gets radius 100; at 200×200 that is a full circle.
        float cornerRadius = w / 2.0f;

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
            // Clipping before super.dispatchDraw keeps every child inside the outline; the view's
            // own background, drawn earlier, is not clipped.
            canvas.clipPath(path);
        }

        super.dispatchDraw(canvas);
    }
}
