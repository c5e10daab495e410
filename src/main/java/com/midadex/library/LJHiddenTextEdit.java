package com.midadex.library;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The hidden edit that holds the keyboard's focus. Its key events go to the activity's keyboard
 * proxy.
 */
public class LJHiddenTextEdit extends EditText
{
    public LJHiddenTextEdit(Context context)
    {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        ((LJNativeActivity)getContext()).onKeyboardProxyReceiveKey(event);
        return super.dispatchKeyEvent(event);
    }
}
