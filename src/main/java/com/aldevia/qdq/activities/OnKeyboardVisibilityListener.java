/*
 * Single-method callback interface that passes one boolean visibility flag to its implementer.
 */
package com.aldevia.qdq.activities;

public interface OnKeyboardVisibilityListener {

    void onKeyboardVisibilityChanged(boolean visible);
}
