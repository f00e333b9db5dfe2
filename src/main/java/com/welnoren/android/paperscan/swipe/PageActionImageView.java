/*
 * Image view that swaps between its normal image and an active delete or unclip icon.
 * setActiveDrawable must be called first, because it captures the current image as the inactive
 * one and loads the active icon. setActiveAction stores the wanted state and invalidates the view,
 * and the swap happens in the next onDraw. The change flag stops onDraw from setting the drawable
 * again on every frame.
 */
package com.welnoren.android.paperscan.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welnoren.android.paperscan.R;

public class PageActionImageView extends ImageView 
{

	private int resourceId;
	private Drawable unactiveDrawable;
	private Drawable activeDrawable = null;
	
	private boolean change = false;
	private boolean drawActive = false;
	
	public PageActionImageView(Context context) {
		super(context);
	}

	public PageActionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageActionImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageResource(int resourceId) 
	{
		super.setImageResource(resourceId);
		// setImageDrawable in onDraw does not update this field, so it keeps the last resource id
		// set through this method.
		this.resourceId = resourceId;
	}
	
	public int getResourceId()
	{
		return resourceId;
	}
	
	public boolean isActive()
	{
		return drawActive;
	}
	
	
	@SuppressWarnings("deprecation")
	public void setActiveDrawable(boolean delete)
	{
		// Call this after the normal image is set, since this snapshot is what
		// setActiveAction(false) restores.
		unactiveDrawable = getDrawable(); 
		
		if(delete)
		{
			activeDrawable = getResources().getDrawable(R.drawable.ic_action_delete_active);
		}
		else
		{
			activeDrawable = getResources().getDrawable(R.drawable.ic_action_unclip_active);
		}
	}
	
	
	

	public void setActiveAction(boolean drawActive) 
	{
		this.drawActive = drawActive;
		change = true;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if(change)
		{
			change = false;
			if(drawActive)
			{
				// Before setActiveDrawable has run, both drawables are null, so either branch
				// clears the image.
				setImageDrawable(activeDrawable);
			}
			else
			{
				setImageDrawable(unactiveDrawable);
			}
		}
		
		super.onDraw(canvas);
	}

	
}
