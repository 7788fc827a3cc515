/*
 * Image button with two untyped public fields, object1 and object2, that callers can fill to
 * attach any data to the button; it adds no other behaviour.
 */
package com.aldevia.qdq.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ObjectButton extends AppCompatImageButton {
    public Object object1;
    public Object object2;

    public ObjectButton(Context context) {
        super(context);
    }

    public ObjectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObjectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
