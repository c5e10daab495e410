/*
 * Splash dialog with a progress bar that the language selection activity moves from 0 to 100
 * during a module install. The layout follows the dark-theme flag, and the dialog cannot be
 * cancelled or closed with back.
 */
package com.midadex.library;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import com.midadex.R;

class LJSplashScreenProgressDialog extends Dialog
{
    private ProgressBar progressBar;
    boolean bDarkTheme = true;

    public LJSplashScreenProgressDialog(Context context, boolean _bDarkTheme)
    {
        super(context);
        bDarkTheme = _bDarkTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(bDarkTheme?R.layout.splash_screen_darktheme:R.layout.splash_screen);

        progressBar = findViewById(R.id.idSplashProgressBar);
        progressBar.setMax(100);

        this.setCancelable(false);
    }


    @Override
    public void onBackPressed()
    {
    }

    /**
     * Values are ignored until onCreate has found the bar, which happens when the dialog is first
     * shown.
     */
    public void setProgress(int iProgress)
    {
        if (progressBar != null)
            progressBar.setProgress(iProgress);
    }
}
