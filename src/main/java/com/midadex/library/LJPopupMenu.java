package com.midadex.library;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * Only one menu of this class is kept open at a time across all instances. A menu closes itself
 * when the orientation changes.
 */
public class LJPopupMenu extends PopupMenu
{
    // Static member variables
    private static ArrayList<LJPopupMenu> lOpenMenus = new ArrayList<LJPopupMenu>();
    // Private member variables
    private int iOrientation = 0;
    private View anchorView;
    private boolean bTemporaryAnchorView = false;
    private View.OnLayoutChangeListener layoutChangeListener = null;
    private OnDismissListener onDismissListener = null;

    // Initialization
    public LJPopupMenu(Context context, View _anchorView)
    {
        super(context, _anchorView);

        this.anchorView = _anchorView;
    }

    public LJPopupMenu(Context context, View _anchorView, int gravity)
    {
        super(context, _anchorView, gravity);

        this.anchorView = _anchorView;
    }


    public LJPopupMenu(Context context, View _anchorView, int gravity, int popupStyleAttr, int popupStyleRes)
    {
        super(context, _anchorView, gravity, popupStyleAttr, popupStyleRes);

        this.anchorView = _anchorView;
    }

    // Overrides
    @Override
    public void show()
    {
        super.show();
        iOrientation = anchorView.getResources().getConfiguration().orientation;
        // Await a layout change from the anchor view or its parent.  Layout change should happen if the system rotates while our popup is open
        ViewGroup vg;
        // With no ViewGroup parent, the anchor itself is used as the ViewGroup.
        if(anchorView.getParent() instanceof ViewGroup)
            vg = (ViewGroup)anchorView.getParent();
        else
            vg = (ViewGroup)anchorView;
        if(vg != null)
        {
            // Only the listener of this menu's latest show() stays registered.
            vg.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // Only call the listener code if orientation changed
                    if (iOrientation == v.getResources().getConfiguration().orientation)
                        return;
                    // The listener stays registered through layout changes that keep the
                    // orientation. It removes itself only on the first change that alters it.
                    iOrientation = v.getResources().getConfiguration().orientation;
                    // One time
                    v.removeOnLayoutChangeListener(this);
                    // If it's open close it.
                    for (int i = 0, e = getMenu().size(); i < e; ++i)
                    {
                        MenuItem item = getMenu().getItem(i);
                        if (item.hasSubMenu())
                        {
                            item.getSubMenu().close();
                        }
                    }
                    dismiss();
                }
            };
            vg.addOnLayoutChangeListener(layoutChangeListener);
        }
        // for each other open menu, call dismiss()
        for(int i = 0; i < lOpenMenus.size(); i++)
            if (lOpenMenus.get(i) != this)
                lOpenMenus.get(i).dismiss();
        lOpenMenus.clear();
        lOpenMenus.add(this);
        // A tap outside or the back key closes the menu without dismiss(), so this listener also
        // takes it off the list, then calls the caller's own listener.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu)
            {
                lOpenMenus.remove(LJPopupMenu.this);
                // The flag must be set before show(). On dismiss, the anchor is removed from its
                // parent.
                if (bTemporaryAnchorView && anchorView.getParent() != null)
                    ((ViewGroup)anchorView.getParent()).removeView(anchorView);
                if (onDismissListener != null)
                    onDismissListener.onDismiss(popupMenu);
            }
        });
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener)
    {
        // Kept here; show() sets the listener that calls it.
        onDismissListener = listener;
    }

    // Public methods
    public void setTemporaryAnchorView(boolean bTemp)
    {
        bTemporaryAnchorView = bTemp;
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // Keeps the static list free of menus that have closed.
        lOpenMenus.remove(this);
    }
}
