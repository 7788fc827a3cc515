/*
 * Text view drawn in one of the asset fonts held by QDQButton, chosen by an integer attribute from
 * the QDQTextView styleable. The attribute constructors read fontIndex before loading the fonts
 * and applying FONTS[fontIndex]. The layout editor skips the font step.
 */
package com.aldevia.qdq.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldevia.qdq.R;

public class QDQTextView extends AppCompatTextView {
    private int fontIndex = 0;

    public QDQTextView(Context context) {
        super(context);
        setupFont(context);
    }

    public QDQTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFont(context, attrs);
        setupFont(context);
    }

    public QDQTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFont(context, attrs);
        setupFont(context);
    }

    // Get the font
    private void setupFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.QDQTextView, 0, 0);
        try {
            this.fontIndex = typedArray.getInteger(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    // Set the font
    private void setupFont(Context context) {
        if (!isInEditMode()) {
            QDQButton.initialiseFontsIfNeeded(context);

            setTypeface(getCustomTypeface());
        }
    }

    protected Typeface getCustomTypeface() {
        // Valid indices are 0 to 4, in the order of QDQButton.FONTS; any other value throws.
        return QDQButton.FONTS[fontIndex];
    }
}
