/*
 * Shows a modal progress dialog with no title bar, using a dark or light layout chosen when the
 * dialog is constructed, which neither back nor an outside tap can dismiss; callers update it with
 * setProgress on a 0 to 100 scale.
 */
package com.midadex.library;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import com.midadex.R;

class LJFailInstallProgressDialog extends Dialog 
{
    private ProgressBar progressBar;
    boolean bDarkTheme = true;
    public LJFailInstallProgressDialog(Context context, boolean darkTheme) 
    {
        super(context);
        bDarkTheme = darkTheme;
    }

     @Override
     protected void onCreate(Bundle savedInstanceState) 
     {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // The theme flag is read only here, so it must be set through the constructor; changing it
      // after onCreate does not change the shown layout.
      setContentView(bDarkTheme?R.layout.progressbar_install_fail_darktheme:R.layout.progressbar_install_fail);
      progressBar = findViewById(R.id.idFailInstallProgressBar);
      progressBar.setMax(100);
      this.setCancelable(false);
     }

     @Override
     public void onBackPressed()
     {
      // Ignored so that the user cannot leave by pressing back.
     }

     public void setProgress(int iProgress)
     {
         // progressBar is assigned only in onCreate, so progress set before the dialog is first
         // shown is dropped.
         if(progressBar != null)
             progressBar.setProgress(iProgress);
     }
}
