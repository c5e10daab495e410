package com.midadex.library;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class LJToolBar extends RelativeLayout
{
	//minimun padding for all child controls
	private static final int iMinButtonPadding = 8;
	//maximum padding for all child controls
	private static final int iMaxButtonPadding = 24;
	//minimum padding between drawables and text for all child controls
	private static final int iMinDrawablePadding = 0;
	//maximum padding between drawables and text for all child controls
	private static final int iMaxDrawablePadding = 5;
	//minimum margin for each child
	private static final int iMarginPerChild = 10;
	
	//constructor
	public LJToolBar(Context context)
	{
		super(context);
	}
	
	
	
	class RequestLayoutRunnable implements Runnable
	{
		private View view;
		
		RequestLayoutRunnable(View view)
		{
			this.view = view;
		}
		
		public void run()
		{
			view.requestLayout();
		}
	}

	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		//do normal layout routine
		super.onLayout(changed, left, top, right, bottom);
		
		// Skips the work when bounds are unchanged or there are no children.
		if (changed && getChildCount() > 0)
		{
			int iToolBarWidth = right - left;
			
			int iButtonPadding;
			int iTextDrawablePadding;
			int iTotalWidth = 0;
			
			//set all padding values to minimums
			iButtonPadding = iMinButtonPadding;
			iTextDrawablePadding = iMinDrawablePadding;
			SetChildrenWidthPadding(iButtonPadding, iTextDrawablePadding);
			
			//get width of children with everything at minimum
			iTotalWidth = GetChildrenTotalWidth();
			
			//if width is too short, re-position controls
			if (iTotalWidth >= iToolBarWidth)
			{
				//first, scale down main padding (the definite one)
				iButtonPadding = iMinButtonPadding / 2;
				// Drops both horizontal paddings to 4 px on every child.
				SetChildrenWidthPadding(iButtonPadding, iTextDrawablePadding);
				//get new width
				iTotalWidth = GetChildrenTotalWidth();
			}
			
			//next, check if everything fits now
			int iMarginTotal = iMarginPerChild * getChildCount();
			// Grows button padding up to 24 px first, then drawable padding up to 5 px. It stops
			// once the widths plus 10 px per child reach the toolbar width, or both limits are
			// hit.
			while( iTotalWidth + iMarginTotal < iToolBarWidth)
			{
				//iterate through these settings until we find a pleasant fit
				if (iButtonPadding < iMaxButtonPadding)
				{
					//make button padding larger, if allowed
					iButtonPadding++;
				}
				else
				{
					//then, text drawable padding, if allowed
					if (iTextDrawablePadding < iMaxDrawablePadding)
					{
						iTextDrawablePadding++;
					}
					else
					{
						//if we've hit both limits and there's still more room in the inn, break the loop
						break;
					}
				}
				
				SetChildrenWidthPadding(iButtonPadding, iTextDrawablePadding);
				iTotalWidth = GetChildrenTotalWidth();
			}
			
			//trigger UI repaint, after this onLayout function is finished
			// Posted rather than called directly, so a new layout pass runs after this one and
			// applies the changed padding.
			new Handler().post(new RequestLayoutRunnable(this) );
		}
	}



	//get text width, in px
	private int CalculateTextWidth(String text, float fTextSize, Typeface oFont)
	{
	    Paint oTextPaint = new Paint();
	    oTextPaint.setTextSize(fTextSize);
	    oTextPaint.setTypeface(oFont);
	    return Math.round(oTextPaint.measureText(text));
	}

	//get sum of children widths, in px
	private int GetChildrenTotalWidth()
	{
		int iWidth = 0;
		
		for (int i=0; i<getChildCount(); i++)
		{
			// Every child must be a Button, or this cast throws.
			Button oButtonChild = (Button)getChildAt(i);
			//get width for the control
			iWidth += oButtonChild.getCompoundPaddingLeft() + oButtonChild.getCompoundPaddingRight() +
				CalculateTextWidth(oButtonChild.getText().toString(), oButtonChild.getTextSize(), oButtonChild.getTypeface() );
		}
		
		return iWidth;
	}
	
	//adjust padding and drawable padding of all child controls, generally have them the same value
	private void SetChildrenWidthPadding(int iButtonPadding, int iTextDrawablePadding)
	{
		for (int i=0; i<getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Top and bottom padding are kept; only left and right change.
			child.setPadding(iButtonPadding, child.getPaddingTop(), iButtonPadding, child.getPaddingBottom() );
			((Button)child).setCompoundDrawablePadding(iTextDrawablePadding);
		}
	}
}
