/*
 * An image button whose clicks, drawing and touches go to native code, using the control pointer
 * given to the constructor and a Long stored in the view tag COOL_BUTTON_PTR_KEY. Normally a touch
 * down posts one native click carrying the view id. After setUpDown, down posts one command and up
 * or cancel post another. Native clicks run later through a Handler on the thread that built the
 * button. setBackgroundResource and setCompoundDrawablesWithIntrinsicBounds set the image instead,
 * and the real background comes from the theme and border flags.
 */
package com.midadex.library;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.midadex.R;

public class LJImageButton extends ImageButton 
{
    private long pWindow = 0;
    private Handler handler = null;
    private boolean bNoBorder = false;
    private boolean bShowBackground = true;
    private boolean bUpDown = false;
    private boolean bOwnerDraw = false;
    private boolean bIsDarkTheme = false;
    /**
     * -1 means no up/down command has been set.
     */
    private int iCommandUp = -1;
    private int iCommandDown = -1;
    private long lLastTapTime = 0;
    /**
     * A touch down within this many milliseconds of the last accepted one is swallowed.
     */
    private int RAPID_TAP_THRESHOLD_MS = 350;
    
    public LJImageButton(Context context, long controlAddr)
    {
        super(context);
        InitCoolButton(controlAddr);
    }
    
    public LJImageButton(Context context, long controlAddr, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        InitCoolButton(controlAddr);
    }

    public LJImageButton(Context context, long controlAddr, AttributeSet attrs) 
    {
        this(context, controlAddr, attrs, 0);
    }

    private void InitCoolButton(long controlAddr)
    {
        pWindow = controlAddr;
        // Handler() binds to the calling thread's Looper, so the button must be built on a thread
        // that has one, such as the UI thread.
        handler = new Handler();        
    }
    
    private void DestroyCoolButton()
    {
        pWindow = 0;
    }    
    
    public void setUpDown(int commandUp, int commandDown)
    {
        bUpDown = true;
        iCommandUp = commandUp;
        iCommandDown = commandDown;
    }

    private int _getBackgroundResource()
    {
        if(bIsDarkTheme)
        {
            // 0 means no background. Otherwise the flags pick one of four drawables: border or no
            // border, dark or light.
            return (bShowBackground) ? (bNoBorder) ? R.drawable.coolbtn_background_noborder_darktheme : R.drawable.coolbtn_background_darktheme : 0;
        }
        return (bShowBackground) ? (bNoBorder) ? R.drawable.coolbtn_background_noborder : R.drawable.coolbtn_background : 0;
    }

    public void setNoBorder(boolean noBorder)
    {
        bNoBorder = noBorder;
        // Calls super directly because this class's own setBackgroundResource sets the image
        // instead.
        super.setBackgroundResource(_getBackgroundResource());
    }
 
    public void setShowBackground(boolean bShowBackground)
    {
        this.bShowBackground = bShowBackground;
        super.setBackgroundResource(_getBackgroundResource());
    }
    
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) 
    {
        // override this such that a call always overrides the ImageResource
        super.setImageResource(left);  
    }
    
    public void setDarkThemeStyle(boolean bDarkTheme)
    {
        // Only stored; it takes effect at the next setNoBorder or setShowBackground call.
        bIsDarkTheme = bDarkTheme;
    }
    
    @Override
    public void setBackgroundResource(int resid) 
    {
        // override this such that a call always overrides the ImageResource
        super.setImageResource(resid);
    }
    
    public void setOwnerDraw(boolean ownerDraw)
    {
        bOwnerDraw = ownerDraw;
    }
    
    public void realSetPressed(boolean bIsPressed)
    {
        // The only path to the pressed state, since setPressed below ignores the framework's own
        // calls.
        super.setPressed(bIsPressed);
    }
    
    @Override
    public void setPressed(boolean bIsPressed)
    {
        // Do nothing - realSetPressed changes the pressed state
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        if (bOwnerDraw == false)
        {
            super.onDraw(canvas);
            return;
        }
        if (pWindow == 0)
            return;
        // The tag must already hold a Long, or the unboxing throws.
        nativeOnDraw((Long)getTag(R.id.COOL_BUTTON_PTR_KEY), canvas); // Give it the canvas to draw... it better not keep it.
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Outside up/down mode every raw event also goes to native code, even when the pointer is
        // 0 or the button is disabled.
        if (bUpDown == false)
            nativeOnTouch(e);
        
        // Returning false for a zero pointer or a disabled button leaves the event unhandled for
        // the parent.
        if (pWindow == 0)
            return false;    
        if (isEnabled() == false)
            return false;

        switch(e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                long lTime = SystemClock.elapsedRealtime();
                // Downs at 1000 and 1200 ms differ by 200 < 350, so the second is swallowed and
                // lLastTapTime stays 1000; a down at 1400 differs by 400 and fires.
                if((lTime - lLastTapTime) < RAPID_TAP_THRESHOLD_MS){
                    // rapid tap detected
                    return true;
                }
                lLastTapTime = lTime;

                handler.post(new Runnable()
                {
                    public void run()
                    {                       
                        long controlPtr = (Long)getTag(R.id.COOL_BUTTON_PTR_KEY);
                        // Down sends iCommandDown in up/down mode, otherwise the view id.
                        int cmd = bUpDown ? iCommandDown : getId();
                        nativeOnCoolButtonClick(controlPtr, cmd);
                    }
                });
                break;
                
            case MotionEvent.ACTION_UP: 
                // Only up/down mode reacts to up; a normal button has already clicked on down.
                if (bUpDown)
                {
                    handler.post(new Runnable()
                    {
                        public void run() 
                        {
                            long controlPtr = (Long)getTag(R.id.COOL_BUTTON_PTR_KEY);          
                            nativeOnCoolButtonClick(controlPtr, iCommandUp);
                        }
                    });
                }
                break;
                
            case MotionEvent.ACTION_CANCEL: 
                // Cancel sends the up command, but only when a down command was set.
                if ((bUpDown) && (iCommandDown != -1))
                {
                    handler.post(new Runnable()
                    {
                        public void run() 
                        {
                        long controlPtr = (Long)getTag(R.id.COOL_BUTTON_PTR_KEY);          
                        nativeOnCoolButtonClick(controlPtr, iCommandUp);
                        }
                    });                    
                }
                break;
        }
        
        // Every other action is consumed as well.
        return true;
    }
    
    public native void nativeOnCoolButtonClick(long controlPtr, int id);
    public native void nativeOnDraw(long controlPtr, Canvas canvas);
    public native void nativeOnTouch(MotionEvent e);  
}
