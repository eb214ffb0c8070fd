/*
 * Lays out child objects with a supplied ILayout and sizes the container from the layout's content
 * size. Adding, inserting or removing a child invalidates the container and adds or removes its
 * listener on any RsControl child's onResize, so a child resize causes a relayout. During layout,
 * the included children are validated first, then handed to the layout with the container's
 * explicit size.
 */
package rs.lib.controls;

import java.util.ArrayList;

import rs.lib.controls.layout.ILayout;
import rs.lib.controls.layout.LayoutBoundsResult;
import rs.lib.controls.layout.ViewPortBounds;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;

public class RsFlowContainer extends RsControl {
	
	protected ILayout myLayout;
	public boolean mySkipInvisible = true;
	/**
	 * True during doLayout, so child resizes caused by this container's own pass do not queue it
	 * again.
	 */
	private boolean myIsInDraw = false;
	private LayoutBoundsResult myResultBounds = new LayoutBoundsResult();
	private ViewPortBounds mySuggestedBounds = new ViewPortBounds();
	private ArrayList<DisplayObject> myLayoutDobs;
	
	public RsFlowContainer(ILayout value) {
		myLayout = value;
		myLayoutDobs = new ArrayList<DisplayObject>();
	}
	
	@Override
	public void addChild(DisplayObject child) {
		super.addChild(child);
		
		// Children that are not RsControl are not listened to for resizes.
		final RsControl control = (RsControl)((child instanceof RsControl) ? child : null);
		if (control != null) control.onResize.add(onChildResize);
		
		invalidate();
	}
	
	@Override
	public void addChildAt(DisplayObject child, int index) {
		super.addChildAt(child, index);
		
		final RsControl control = (RsControl)((child instanceof RsControl) ? child : null);
		if (control != null) control.onResize.add(onChildResize);
		
		invalidate();
	}
	
	@Override
	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		
		final RsControl control = (RsControl)((child instanceof RsControl) ? child : null);
		if (control != null) control.onResize.remove(onChildResize);
		
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		myIsInDraw = true;
		myLayoutDobs.clear();
		for (int i = 0; i < children.size(); i++) {
			DisplayObject dob = getChildAt(i);
			
			// By default, hidden children are left out of both validation and layout.
			if (mySkipInvisible && !dob.isVisible()) continue;
			
			if (dob instanceof RsControl) {
				((RsControl) dob).validate();
			}
			myLayoutDobs.add(dob);
		}

		mySuggestedBounds.explicitWidth = explicitWidth;
		mySuggestedBounds.explicitHeight = explicitHeight;
		myLayout.layout(myLayoutDobs, mySuggestedBounds, myResultBounds);
		
		// Explicit dimensions still win inside setSizeInternal; doInvalidate is false because the
		// size comes from this very validation pass.
		setSizeInternal(myResultBounds.contentWidth, myResultBounds.contentHeight, false);
		myIsInDraw = false;
	}
	
	private EventListener onChildResize = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (!myIsInDraw) invalidate();
		}
	};

	/**
	 * Width and height become minimum sizes on the suggested bounds, not explicit ones.
	 */
	public void setSuggestedBounds4(float x, float y, float width, float height) {
		mySuggestedBounds.x = x;
		mySuggestedBounds.y = y;
		mySuggestedBounds.minWidth = width;
		mySuggestedBounds.minHeight = height;
		invalidate();
	}

	public void setSkipInvisible(boolean value) {
		if (mySkipInvisible != value) {
			mySkipInvisible = value;
			invalidate();
		}
	}
	
	public ILayout getLayout() {
		return myLayout;
	}
}
