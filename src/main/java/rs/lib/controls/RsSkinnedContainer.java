/*
 * Wraps one content control and draws a skin behind it, picking among a default, a pressed and a
 * focused skin. Layout passes any explicit size down to the content and takes the content's
 * resulting size, or 20 by 20 when neither gives one. It then stretches the skin over that size
 * plus the horizontal padding. Skin changes are deferred: a flag is set and the skin is re-picked
 * during layout or in getSkin. An optional HudReadConflict toggles an AlphaSkin's dense mode from
 * the control's position, checked again on transform updates and on conflict changes.
 */
package rs.lib.controls;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;

public class RsSkinnedContainer extends RsControl {
	protected DisplayObject myDefaultSkin;
	protected DisplayObject myDownSkin;
	protected DisplayObject myFocusedSkin;
	private RsControl myContent;
	private HudReadConflict myHudReadConflict;
	protected DisplayObject mySkin;
	public float paddingLeft = 0;
	public float paddingRight = 0;
	protected boolean myIsPressed = false;
	public boolean myIsInvalidSkin = false;
	private boolean myIsInLayout = false;
	
	RsSkinnedContainer() {
		this(null);
	}
	
	public RsSkinnedContainer(RsControl value) {
		if (value != null)
			setContent(value);
	}
	
	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		// Position affects the conflict check, so it is re-evaluated each time the world transform
		// is recomputed.
		reflectHudConflict();
	}
	
	@Override
	protected void doLayout() {
		myIsInLayout = true;
		float w = Float.NaN;
		float h = Float.NaN;
		if (!Float.isNaN(explicitWidth)) w = explicitWidth;
		if (!Float.isNaN(explicitHeight)) h = explicitHeight;

		if (myContent != null) {
			// Only explicit dimensions are pushed down; otherwise the content sizes itself.
			if (!Float.isNaN(w)) myContent.setWidth(w);
			if (!Float.isNaN(h)) myContent.setHeight(h);
			myContent.validate();
			w = myContent.getWidth();
			h = myContent.getHeight();
		}

		if (Float.isNaN(w)) w = 20;
		if (Float.isNaN(h)) h = 20;
		// doInvalidate is false because this runs inside validation.
		setSizeInternal(w, h, false);
		
		if (myIsInvalidSkin) updateSkin();

		final boolean isRtl = supportsRtl && RsLocale.rtl;

		if (mySkin != null) {
			float x = -paddingLeft;
			// Under RTL the skin shifts left by the width: paddingLeft 4 and w 100 give x = -104.
			if (isRtl) x -= w;
			mySkin.setX(x);
			// The skin spans the padding on both sides: actual width 100 with padding 4 and 6
			// gives 110.
			DisplayUtil.hackSetSize(mySkin, actualWidth + paddingLeft + paddingRight, actualHeight);
		}
		
		myIsInLayout = false;
	}
	
	private EventListener onContentResize = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Content resizes caused by this container's own layout are ignored.
			if (!myIsInLayout) invalidate();
		}
	}; 
	
	public RsControl getContent() {
		return myContent;
	}
	
	public void setContent(RsControl value) {
		if (myContent != value) {
			if (myContent != null) {
				myContent.onResize.remove(onContentResize);
				removeChild(myContent);
			}
			myContent = value;
			if (myContent != null) {
				addChild(myContent);
				myContent.onResize.add(onContentResize);
			}
			invalidate();
		}
	}
	
	public void setDefaultSkin(DisplayObject value) {
		if (myDefaultSkin != value) {
			myDefaultSkin = value;
			myIsInvalidSkin = true;
			invalidate();
		}
	}
	
	public DisplayObject getDefaultSkin() {
		return myDefaultSkin;
	}
	
	public void setDownSkin(DisplayObject value) {
		myDownSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}
	
	public void setFocusedSkin(DisplayObject value) {
		myFocusedSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}
	
	protected void updateSkin() {
		myIsInvalidSkin = false;
		DisplayObject newSkin = doPickSkin();
		if (mySkin != newSkin) {
			if (mySkin != null) {
				removeChild(mySkin);
			}
			mySkin = newSkin;
			// The pressed state is copied to an IPressable skin before it is added; index 0 keeps
			// the skin behind the content.
			if (mySkin instanceof IPressable) 
				((IPressable)mySkin).setPressed(myIsPressed);
			if (newSkin != null) {
				addChildAt(newSkin, 0);
			}
		}
	}
	
	protected DisplayObject doPickSkin() {
		DisplayObject result = myDefaultSkin;
		// Focus outranks pressed, which outranks default: when both pressed and focused with both
		// skins set, the focused skin is used.
		if (myIsPressed && myDownSkin != null) result = myDownSkin;
		if (myIsFocused && myFocusedSkin != null) result = myFocusedSkin;
		
		return result;
	}
	
	public boolean isPressed() {
		return myIsPressed;
	}
	
	public void setPressed(boolean value) {
		if (myIsPressed != value) {
			myIsPressed = value;
			
			// The current skin reflects the press at once, and the invalidated skin may then be
			// swapped for the down skin.
			if (mySkin instanceof IPressable) (((IPressable)mySkin)).setPressed(value);
			
			invalidateSkin();
		}
	}
	
	public DisplayObject getSkin() {
		if (myIsInvalidSkin) updateSkin();
		return mySkin;
	}
	
	@Override
	public void invalidateAll() {
		super.invalidateAll();
		// Full invalidation, including the one from setFocused, also re-picks the skin, which is
		// how focus changes the skin.
		invalidateSkin();
	}
	
	public void invalidateSkin() {
		myIsInvalidSkin = true;
		invalidate();
	}
	
	public void setHudReadConflict(HudReadConflict value) {
		if (myHudReadConflict != value) {
			if (myHudReadConflict != null) {
				myHudReadConflict.onChange.remove(onConflictChange);
			}
			
			myHudReadConflict = value;
			
			if (myHudReadConflict != null) {
				myHudReadConflict.onChange.add(onConflictChange);
				
				reflectHudConflict();
			}
		}
	}
	
	private EventListener onConflictChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			reflectHudConflict();
		}
	};
	
	private void reflectHudConflict() {
		if (myHudReadConflict != null && myDefaultSkin instanceof AlphaSkin) {
			AlphaSkin skn = (AlphaSkin)myDefaultSkin;
			// A default skin with alpha 0 is never switched to dense.
			if (skn.getDefaultAlpha() == 0) return;
			
			boolean isDense = false;
			if (myHudReadConflict.getGlobalY() != -1) {
				// Dense when world transform element 5 plus the height is below the conflict's
				// global y; a global y of -1 leaves it not dense.
				if (myWorldTransform[5] + getHeight() > myHudReadConflict.getGlobalY()) isDense = true;
			}
			
			skn.setDense(isDense);
		}
		
	}
}
