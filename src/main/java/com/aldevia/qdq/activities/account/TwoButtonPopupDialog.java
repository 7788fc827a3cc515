/*
 * Shows a full-screen popup with a title, a message and two buttons whose labels are given to the
 * constructor. A click calls pressConfirm or pressCancel and then dismisses the dialog, so
 * subclasses act by overriding those two empty hooks.
 */
package com.aldevia.qdq.activities.account;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;

/**
 A pop up with a title, a text and a confirm and a cancel button.
 */
public class TwoButtonPopupDialog extends Dialog implements
    View.OnClickListener {

  /**
   * Host activity the dialog is shown over.
   */
  public BaseNavBarActivity c;
  public Dialog d;

  public Button confirmButton;
  public Button cancelButton;
  public TextView titleView;
  public TextView textView;

  /**
   * Texts held from the constructor until onCreate, because the views they go into do not exist
   * before then.
   */
  private String title;
  private String text;
  private String confirmTitle;
  private String cancelTitle;

  /**
   * Only stores the values; all view lookup and text setting happens in onCreate.
   */
  public TwoButtonPopupDialog(BaseNavBarActivity activity, final String title, String text, String confirmTitle, String
      cancelTitle) {
    super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.c = activity;
    this.title = title;
    this.text = text;
    this.confirmTitle = confirmTitle;
    this.cancelTitle = cancelTitle;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_two_button_popup);

    this.confirmButton = (Button) findViewById(R.id.TwoButtonPopupConfirmButton);
    confirmButton.setOnClickListener(this);
    confirmButton.setText(confirmTitle);

    this.cancelButton = (Button) findViewById(R.id.TwoButtonPopupCancelButton);
    cancelButton.setOnClickListener(this);
    cancelButton.setText(cancelTitle);

    titleView = (TextView) findViewById(R.id.TwoButtonPopupTitleView);
    titleView.setText(title);

    textView = (TextView) findViewById(R.id.TwoButtonPopupTextView);
    textView.setText(text);
  }

  /**
   * Buttons are matched by identity; each hook runs before dismiss, and a click on any other view
   * does nothing.
   */
  @Override
  public void onClick(View view) {
    if (view == confirmButton) {
      pressConfirm();
      this.dismiss();
    } else if (view == cancelButton) {
      pressCancel();
      this.dismiss();
    }
  }

  /**
   * Empty by default, so confirm only dismisses unless a subclass overrides this.
   */
  protected void pressConfirm() {
    // Override
  }

  /**
   * Empty by default; runs before the dialog is dismissed.
   */
  protected void pressCancel() {
    // Override
  }
}
