/*
 * Builds a horizontal stepper of minus image, edit box and plus image, and hands its events to
 * native code. Step buttons call nativeStepBtnOnClick with the edit box and current step. Each
 * text change not suppressed calls nativeOnValueChanged with the window pointer and command stored
 * by handleOnValueChanged. Layout passes are forwarded after the normal layout. Getters parse the
 * edit text as a float. A static helper makes a separate NumberPicker display index i as min + i *
 * step.
 */
package com.midadex.library;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.midadex.R;

import java.text.DecimalFormat;

class LJHorizontalNumberPicker extends LinearLayout 
{
    private EditText edit = null;
    private ImageView minus = null;
    private ImageView plus = null;
    
    /**
     * Bounds and step are only stored and reported; nothing in this class clamps the text to them,
     * and the step goes to native code on each press.
     */
    private float fMin = 0.002f, fMax = 3600, fStep = 0.1f;
    private Context ctx;
    /**
     * Both stay 0 until handleOnValueChanged is called, and while either is 0 text edits reach no
     * native code.
     */
    private long pWindow = 0;
    private int iChangeCommand = 0;
    
    public LJHorizontalNumberPicker(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        ctx = context;
        init(false);
    }

    public LJHorizontalNumberPicker(Context context, boolean bDarkTheme) 
    {
        super(context);
        ctx = context;
        init(bDarkTheme);
    }
    
    public void handleOnValueChanged(long newPWindow, int iNewChangeCommand)
    {
        pWindow = newPWindow;
        iChangeCommand = iNewChangeCommand;
    }
    
    public void setMinValue(float v) {this.fMin = v;}
    public void setMaxValue(float v) {this.fMax = v;}
    /**
     * The int overloads widen to float, so setMinValue(5) stores 5.0f and getMinValueFloat returns
     * 5.0.
     */
    public void setMinValue(int v) {this.fMin = v;}
    public void setMaxValue(int v) {this.fMax = v;}
    public void setStep(float v) {this.fStep = v;}
    public void setStep(int v) {this.fStep = v;}
    
    /*
     * Get value. Because edit box can contain non-int values, always get values as float and cast to int 
     * to avoid conversion error. 
     */
    public int getValue()
    {
        String text = edit.getText().toString();
        if (text.isEmpty()) return 0;
        // The cast truncates toward zero: "2.7" gives 2 and "-2.7" gives -2. Text that is not a
        // number, such as a lone "-", makes parseFloat throw NumberFormatException.
        return (int)Float.parseFloat(text);
    }

    public void setValue(int value) 
    {
        edit.setText(String.valueOf(value));
    }
    
    public void setValueFloat(float value) 
    {
        // String.valueOf writes 2.0f as "2.0"; setting text fires the watcher, so callers wrap
        // this in suppressTextChangeEvent to keep native code out.
        edit.setText(String.valueOf(value));
    }
    
    public float getValueFloat() 
    {
        String text = edit.getText().toString();
        if (text.isEmpty()) return 0;
        return Float.parseFloat(text);
    }
    
    public int getMinValue()
    {
        // Truncates, so the default minimum 0.002 reads as 0 here.
        return (int)fMin;
    }

    public int getMaxValue()
    {
        return (int)fMax;
    }

    public float getMinValueFloat()
    {
        return fMin;
    }

    public float getMaxValueFloat()
    {
        return fMax;
    }

    public void setText(final CharSequence s)
    {
        edit.setText(s);
    }
    
    public CharSequence getText()
    {
        return edit.getText();
    }
    
    /*
     * We want to support temporary enabling / disable text change event to avoid invoking native
     * "onto edit control" code path when programmatically change its value. 
     */
    private boolean bIgnoreTextChange = false;
    /**
     * Fires on every edit, typed or programmatic, and forwards it to native code only when not
     * suppressed and a window pointer and command are set.
     */
    private final TextWatcher textWatcher = new TextWatcher() 
    {
         public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
         public void onTextChanged(CharSequence s, int start,int before, int count) 
         {
             // The flag is raised before the native call so text changes native code makes during
             // it return here at once instead of recursing.
             if (bIgnoreTextChange) return;
             bIgnoreTextChange = true;
             
             try
             {
                 // A whole-number step such as 1 gives 1 % 1 == 0, so true; the default 0.1f gives
                 // a nonzero remainder, so false.
                 final boolean isIntStepper = fStep % 1 == 0;
                 // keep the cursor position across the native call
                 int selection = edit.getSelectionEnd();
                 // message native code Edit had been changed.
                 if (pWindow != 0 && iChangeCommand != 0)
                 {
                     nativeOnValueChanged(pWindow, iChangeCommand, isIntStepper);
                 }
                 // Puts the cursor back where it was before native code may have rewritten the
                 // text.
                 edit.setSelection(selection);
             }
             catch (Exception e)
             {
                 Log.d("NCH", LJDebug.GetMethodName() + " Unexpected exception. Thread will be terminated. ", e);
             }
             // Reached after both the normal and the caught-exception path, so a failed native
             // call does not leave events suppressed.
             bIgnoreTextChange = false;
         }
         public void afterTextChanged(Editable s) { }
    };
    
    /*
     * Suppress text change events temporarily. Used when our code changes edit value, so that
     * we don't go through native code path.
     */
    public void suppressTextChangeEvent(boolean bSuppress)
    {
        // While true the watcher returns at once without clearing it, so callers must pass false
        // afterwards or later edits never reach native code.
        bIgnoreTextChange = bSuppress;
    }
    
    public void init(boolean bDarkTheme)
    {
        // initialize minus button
        minus = new ImageView(ctx);
        minus.setImageResource(bDarkTheme?R.drawable.minuswhite:R.drawable.minusblack);
        minus.setOnTouchListener(
                new LJRepeatListener(500, 100, new OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        // fStep is read at press time, so setStep takes effect without rebuilding
                        // the buttons.
                        nativeStepBtnOnClick(v, edit, fStep, false);
                    }
                }));
        this.addView(minus);
        
        // initialize edit box
        edit = new EditText(ctx);
        // Set before the watcher is attached, so this initial value does not notify native code.
        edit.setText("0.0");
        edit.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        edit.setGravity(Gravity.CENTER);
        edit.addTextChangedListener(textWatcher);

        this.addView(edit);
        
        // initialize plus button
        plus = new ImageView(ctx);
        plus.setImageResource(bDarkTheme?R.drawable.pluswhite:R.drawable.plusblack);
        plus.setOnTouchListener(
                new LJRepeatListener(500, 100, new OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        nativeStepBtnOnClick(v, edit, fStep, true);
                    }
                }));
        this.addView(plus);
        
        // Signed numeric input; the decimal flag is not set here.
        edit.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Back pressed while the keyboard is up goes straight to the activity, which requires ctx
        // to be an Activity or the cast throws ClassCastException; other keys take the normal
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            ((Activity) ctx).onBackPressed();
            return true;
        }
        else 
        {
            return super.dispatchKeyEvent(event);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        super.onLayout(changed, l, t, r, b);
        // Runs after super so native code sees the children already positioned.
        nativeOnLayout(changed, l, t, r, b);
    }
    
    public native void nativeOnLayout(boolean changed, int l, int t, int r, int b);
    public native void nativeStepBtnOnClick(View button, EditText edit, float step, boolean bPlus);
    public native boolean nativeOnValueChanged(long pWindow, int iChangeCommand, boolean bIntegerStep);
    
    public void setThemeImage(boolean bDarkTheme)
    {
        // Only the button images change; the edit box keeps its look.
        minus.setImageResource(bDarkTheme?R.drawable.minuswhite:R.drawable.minusblack);
        plus.setImageResource(bDarkTheme?R.drawable.pluswhite:R.drawable.plusblack);
    }
    
    public static void setNumberPickerFormatter(NumberPicker np,
            final float fMinValue, final float fStep, final int iDecimalPlaces) 
    {

        // A picker starting at 0 or above with step exactly 1 keeps plain integer display; a
        // negative start or any other step switches to formatted text.
        if (fMinValue < 0 || fStep != 1.0f)
        {
            // Block focus for the text based number picker; set before the formatter.
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            
            NumberPicker.Formatter formatter = new NumberPicker.Formatter() 
            {
                public String format(int i) 
                {
                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMinimumFractionDigits(iDecimalPlaces);
                    decimalFormat.setMaximumFractionDigits(3);
                    // For min -1, step 0.5 and 1 decimal place, i = 3 gives 0.5 and shows "0.5".
                    // At most 3 fraction digits are shown, and a larger iDecimalPlaces is lowered
                    // to 3 when the maximum is set.
                    double value = fMinValue + (i * fStep);
                    return decimalFormat.format(value);
                }
            };
            np.setFormatter(formatter);
        }
        else
        {
            // Allow focus for the plain integer number picker.
            np.setDescendantFocusability(NumberPicker.FOCUS_BEFORE_DESCENDANTS);
            
            // Reset text formatting to default so that it's not in 'text based' mode.
            np.setFormatter(null);
        }

        // Remove default input filter so that a decimal point can be typed.
        View view = np.getChildAt(0);
        // Only a first child that is an EditText is changed; other layouts are left as they are.
        if (view instanceof EditText)
        {
            ((EditText) view).setFilters(new InputFilter[0]);
        }
    }
}
