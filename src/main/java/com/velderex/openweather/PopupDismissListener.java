/*
 * Holds one popup's outcome, whether Yes was pressed and its request code, for a subclass's
 * onDismiss to read.
 */
package com.velderex.openweather;

import android.content.DialogInterface;

public abstract class PopupDismissListener implements DialogInterface.OnDismissListener
{
  private boolean mYes = false;
  private int mRequest;

  public void setResult(boolean yes)
  {
    mYes = yes;
  }

  public void setRequest(int request)
  {
    mRequest = request;
  }

  public boolean check()
  {
    return mYes;
  }

  public int getRequest()
  {
    return mRequest;
  }
}
