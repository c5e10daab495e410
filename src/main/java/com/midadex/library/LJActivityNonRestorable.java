package com.midadex.library;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base activity whose saved state is never restored: the native side rebuilds every view itself.
 */
public class LJActivityNonRestorable extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }
}
