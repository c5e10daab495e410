/*
 * Checks how LJToolBar sizes its buttons' side padding and compound drawable padding from the
 * width it gets. layOut builds a bar of two buttons, measures it at an exact width and 50 px
 * height, lays it out and returns the first button.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LJToolBarTest
{
    /**
     * The second, blank button only adds to the width the buttons need.
     */
    private Button layOut(int iWidth)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LJToolBar toolBar = new LJToolBar(activity);
        Button button = new Button(activity);
        button.setText("Open");
        toolBar.addView(button);
        toolBar.addView(new Button(activity));
        // EXACTLY forces the given width whatever the buttons ask for, so the padding has to adapt
        // to the width.
        toolBar.measure(View.MeasureSpec.makeMeasureSpec(iWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        toolBar.layout(0, 0, iWidth, 50);
        return button;
    }

    @Test
    public void paddingGrowsToBothLimitsOnAWideToolBar()
    {
        // At 2000 px there is room to spare: padding settles at 24 each side and drawable padding
        // at 5.
        Button button = layOut(2000);
        assertEquals(24, button.getPaddingLeft());
        assertEquals(24, button.getPaddingRight());
        assertEquals(5, button.getCompoundDrawablePadding());
    }

    @Test
    public void paddingDropsToHalfTheMinimumWhenTheButtonsDoNotFit()
    {
        // At 10 px the buttons cannot fit: padding falls to 4 and drawable padding to 0.
        Button button = layOut(10);
        assertEquals(4, button.getPaddingLeft());
        assertEquals(0, button.getCompoundDrawablePadding());
    }
}
