/*
 * Shows a titleless Yes/No popup whose message and accent ranges come from the fragment arguments,
 * and reports the outcome through a PopupDismissListener. setResultListener resets the listener to
 * No. Yes sets it to true before dismissing, and onDismiss forwards the final dismissal. The
 * listener must be set before the view is created, or it never receives the request code.
 */
package com.velderex.openweather;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class PopupDialogFragment extends DialogFragment
{
  /**
   * KEY_MESSAGE is a String and KEY_ACCENTS an int array, both passed to Utils.setTextForColor.
   * KEY_REQUEST is an int copied to the listener, and it is 0 when absent.
   */
  public static final String KEY_MESSAGE = "Message";
  public static final String KEY_ACCENTS = "Accents";
  public static final String KEY_REQUEST = "Request";

  private PopupDismissListener mResultListener;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View bgview = inflater.inflate(R.layout.popup, container, false);

    Bundle arguments = getArguments();
    if(arguments != null)
    {
      Utils.setTextForColor((TextView)(bgview.findViewById(R.id.MessageTextView)), arguments.getString(KEY_MESSAGE), arguments.getIntArray(KEY_ACCENTS), getResources().getColor(R.color.popup_accent));

      if(mResultListener != null)
      {
        mResultListener.setRequest(arguments.getInt(KEY_REQUEST));
      }
    }

    setListener(bgview);

    return bgview;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    Dialog dialog = getDialog();
    Window window = dialog.getWindow();
    window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Fires for Yes, No, back and any other dismissal, so the listener uses check() to tell Yes
   * apart. The fragment's own handling runs first and removes it.
   */
  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);
    if(mResultListener != null)
    {
      mResultListener.onDismiss(dialog);
    }
  }

  private void setListener(View bgview)
  {
    View view = bgview.findViewById(R.id.YesButton);
    view.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(mResultListener != null)
        {
          mResultListener.setResult(true);
        }
        // The result is set before dismiss, so it is already true when onDismiss reaches the
        // listener.
        dismiss();
      }
    });

    view = bgview.findViewById(R.id.NoButton);
    view.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });

    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        // Dismisses on key release only. Returning false still lets the dialog's default back
        // handling run.
        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
        {
          dismiss();
        }
        return false;
      }
    });
  }

  /**
   * listener must not be null, since it is reset to No at once. This clears any Yes left from an
   * earlier use of the same listener.
   */
  public void setResultListener(PopupDismissListener listener)
  {
    mResultListener = listener;
    mResultListener.setResult(false);
  }
}
