/*
 * Checks LJPopupMenu under Robolectric. Each test builds a resumed activity whose content is a
 * FrameLayout holding one anchor view, then opens a one-item menu on that anchor through show().
 * It then checks whether the popup is showing through Robolectric shadows. show() keeps the last
 * menu it built in the field, and tearDown dismisses that menu, so each test calls show() at least
 * once.
 */
package com.midadex.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LJPopupMenuTest
{
    private Activity activity;
    private FrameLayout parent;
    private View anchor;
    private LJPopupMenu menu;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume, so the anchor sits in a
        // live window before any menu shows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        anchor = new View(activity);
        // The anchor gets a parent here so that aTemporaryAnchorIsRemovedOnDismiss can see it
        // detached afterwards.
        parent.addView(anchor);
        activity.setContentView(parent);
    }

    // Open menus are kept across activities in a static list: none may outlive its test.
    @After
    public void tearDown()
    {
        menu.dismiss();
    }

    /**
     * Each call builds a new menu and overwrites the field, so tearDown dismisses only the latest
     * one; a true flag marks the anchor as one the menu removes on dismiss.
     */
    private LJPopupMenu show(boolean bTemporaryAnchor)
    {
        menu = new LJPopupMenu(activity, anchor);
        menu.getMenu().add("Item");
        menu.setTemporaryAnchorView(bTemporaryAnchor);
        menu.show();
        return menu;
    }

    @Test
    public void aSecondMenuClosesTheFirst()
    {
        LJPopupMenu first = show(false);
        LJPopupMenu second = show(false);
        // Both menus share the same anchor, yet opening the second must hide the first.
        assertFalse(shadowOf(first).isShowing());
        assertTrue(shadowOf(second).isShowing());
    }

    @Test
    public void anOrientationChangeClosesTheMenuButOtherLayoutsDoNot()
    {
        show(false);
        // A plain relayout with the orientation unchanged must leave the menu open.
        parent.layout(0, 0, 100, 200);
        assertTrue(shadowOf(menu).isShowing());

        // The configuration is edited in place and the new 200 by 100 layout pass stands for a
        // rotation; the menu must close on that pass.
        activity.getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
        parent.layout(0, 0, 200, 100);
        assertFalse(shadowOf(menu).isShowing());
    }

    @Test
    public void aMenuClosedByATapOutsideOpensAgain()
    {
        show(false);
        // A tap outside, like the back key, closes the popup window without dismiss().
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // Calling show() on the same object after its window closed this way must bring up a
        // showing popup again, read through the application's latest popup window.
        menu.show();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void aTemporaryAnchorIsRemovedOnDismiss()
    {
        show(true).dismiss();
        assertNull(anchor.getParent());
    }
}
