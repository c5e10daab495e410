package com.midadex.library;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * The activity's content view. The native side places its controls at absolute positions and is
 * told of every layout.
 */
public class LJAbsoluteLayout extends AbsoluteLayout
{
    public LJAbsoluteLayout(Context context)
    {
        super(context);
    }

    public native void nativeOnLayout(boolean bKeyboardLayout, long pKeyboardProxy);
}
