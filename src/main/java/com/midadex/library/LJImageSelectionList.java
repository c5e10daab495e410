/*
 * Scroll view holding a table layout whose one child is a grid; adapter, spacing, column, gravity
 * and selection settings all go to that grid, and each layout pass sends its bounds to native
 * code. Separately it keeps group records as three parallel lists of id, name and grid, which
 * addGroup, removeGroup and clearGroups keep equal in length and order. addGroup returns a new
 * grid without attaching it to the layout, so callers place it themselves.
 */
package com.midadex.library;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TableLayout;

import java.util.ArrayList;

class LJImageSelectionList extends ScrollView
{
    /**
     * Added in the constructor and never replaced, so getBaseView always returns this same grid.
     */
    private GridView gridView; // for non-group situation
    private TableLayout layout;
    /**
     * Set by setBaseAdapter and never cleared.
     */
    private boolean bBaseAdapterUsed = false;
    // grouping functions
    private boolean bEnableGroup = false;
    /**
     * Entry i here, in groupID and in groupName describe the same group.
     */
    private ArrayList<GridView> gridViewGroups;
    private ArrayList<Integer> groupID;
    private ArrayList<String> groupName;
    
    public LJImageSelectionList(Context c)
    {
        super(c);
        gridView = new GridView(c);
        layout = new TableLayout(c);
        gridViewGroups = new ArrayList<GridView>();
        groupID = new ArrayList<Integer>();
        groupName = new ArrayList<String>();

        this.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        layout.setLayoutParams( new TableLayout.LayoutParams( TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT ) );
        addView(layout);
        layout.addView(gridView);
    }
 
    public boolean isBaseAdapter()
    {
        return bBaseAdapterUsed;
    }

    public void setBaseAdapter(BaseAdapter a)
    {
        gridView.setAdapter(a);
        bBaseAdapterUsed = true;
    }

    public BaseAdapter getBaseAdapter()
    {
        // Returns null until an adapter has been set on the grid.
        return (BaseAdapter)gridView.getAdapter();
    }
    
    public void setColumnWidth(int i)
    {
        gridView.setColumnWidth(i);
    }

    public void setVerticalSpacing(int i)
    {
        gridView.setVerticalSpacing(i);
    }

    public void setHorizontalSpacing(int i)
    {
        gridView.setHorizontalSpacing(i);
    }

    public void setSelection(int i)
    {
        gridView.setSelection(i);
    }

    public void setNumColumns(int i)
    {
        gridView.setNumColumns(i);
    }

    public void setGravity(int i)
    {
        gridView.setGravity(i);
    }

    /**
     * Goes to the inner grid, so the scroll view's own fade delay is not changed.
     */
    @Override
    public void setScrollBarDefaultDelayBeforeFade(int i)
    {
        gridView.setScrollBarDefaultDelayBeforeFade(i);
    }
    
    public GridView getBaseView()
    {
        return gridView;
    }
 
    //----------------------------------------------------------------------------
    // begin grouping functions
    //----------------------------------------------------------------------------
    public void enableGroups(boolean bEnable)
    {
        bEnableGroup = bEnable;
    }
    
    public boolean isGroupEnabled()
    {
        return bEnableGroup;
    }
    
    public int getGroupCount()
    {
        return gridViewGroups.size();
    }
    
    public GridView getGroupView(int i)
    {
        return gridViewGroups.get(i);
    }
    
    public int getGroupID(int i)
    {
        return groupID.get(i);
    }
    
    public String getGroupName(int i)
    {
        return groupName.get(i);
    }
    
    public GridView addGroup(int newGroupID, String newGroupName)
    {
        // Returns null when grouping is off or the id already exists; rejecting duplicates keeps
        // the indexOf lookups below unambiguous.
        if ( !bEnableGroup )
            return null;
        int index = groupID.indexOf(newGroupID);
        if (index != -1)
        {
            return null;
        }
        groupID.add(newGroupID);
        groupName.add(newGroupName);
        GridView newGroup = new GridView(getContext());
        gridViewGroups.add(newGroup);
        // The same grid just added, now at the end of the list.
        return gridViewGroups.get(gridViewGroups.size()-1);
    }
    
    public void removeGroup(int groupID_)
    {
        // An unknown id returns -1 and is ignored; this runs whether or not grouping is enabled.
        int index = groupID.indexOf(groupID_);
        if ( index<0 )
            return;
        // index is a primitive int, so this takes the remove-by-position overload rather than
        // removing the Integer value.
        groupID.remove(index);
        groupName.remove(index);
        gridViewGroups.remove(index);
    }
    
    public void clearGroups()
    {
        // Clears all three lists together regardless of the enable flag; the removed grids are
        // only dropped from the lists.
        groupID.clear();
        groupName.clear();
        gridViewGroups.clear();
    }
    
    public void setGroupListAdapter(BaseAdapter a, int group_ID_)
    {
        int index = groupID.indexOf(group_ID_);
        // Does nothing when grouping is off or the id is unknown.
        if (bEnableGroup == true && index>=0 && index < groupID.size())
            gridViewGroups.get(index).setAdapter(a);
    }
    
    public BaseAdapter getGroupListAdapter(int group_ID_)
    {
        int index = groupID.indexOf(group_ID_);
        // null here looks the same as a group that has no adapter yet.
        if (bEnableGroup == true && index>=0 && index < groupID.size())
            return (BaseAdapter)gridViewGroups.get(index).getAdapter();
        else
            return null;
    }
    //----------------------------------------------------------------------------
    // end grouping functions
    //----------------------------------------------------------------------------

    public native void nativeOnLayout(int l, int t, int r, int b);
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        super.onLayout(changed, l, t, r, b);
        // Native code gets the bounds after super has laid out the children.
        nativeOnLayout(l, t, r, b);
    }
}
