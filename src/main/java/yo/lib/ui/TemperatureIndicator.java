/*
 * Displays the current weather temperature from a moment model as centered text, with an optional
 * expand mark near the lower-left corner, inside a skinned container. Listeners are attached when
 * the control reaches the stage and detached when it leaves. Weather changes in the model,
 * unit-system changes and color-scheme changes each refresh the text or its color. update() builds
 * the string, recolors and invalidates. doLayout() then centers the text, places the mark and
 * stretches the selected skin, which the transparent flag chooses.
 */
package yo.lib.ui;

import rs.lib.D;
import rs.lib.controls.RsSkinnedContainer;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.unit.UnitManager;

import yo.lib.YoLibrary;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.yodata.YoNumber;

public class TemperatureIndicator extends RsSkinnedContainer {
	private MomentModel myMomentModel;	
	private DisplayObjectContainer myTransparentSkin;	
	private TextField myTxt;
	public FontStyle fontStyle;
	
	private DisplayObject myExpandMark;
	
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only deltas flagged as all or weather rebuild the text; other moment changes are
			// ignored.
			MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent)event).delta;
			if (delta.all || delta.weather) update();
		}		
	};
	
	private EventListener onUnitSystemChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The refresh is queued on this control's thread controller, and the stage check skips
			// it if the indicator left the stage before the runnable ran, since updateColor reads
			// the stage's UI manager.
			getThreadController().queueEvent(new Runnable() {

				@Override
				public void run() {
					if (stage == null) return;
					update();
				}
				
			});
		}		
	};
	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateColor();
		}
    };


	
	public Signal onExpandableChange = new Signal();
	private boolean myIsExpandable = false;
	private boolean myIsTransparent = false;
	
	public TemperatureIndicator(MomentModel momentModel) {
		super(null);
		myMomentModel = momentModel;
		name = "TemperatureIndicator";
	}
	
	@Override
	protected void doInit() {
		// fontStyle is read only here, so it must be assigned before initialization to affect the
		// text.
		TextField t = new TextField(fontStyle);
		addChild(t);
		myTxt = t;		
		myExpandMark = new MovieClip(YoLibrary.getThreadInstance().uiAtlas.createTextures("expand-mark"));
		myExpandMark.setColor(0xffffff);
		// The mark stays hidden until the expandable flag turns it on.
		myExpandMark.setVisible(false);
		addChild(myExpandMark);
		
		if (D.debug) {
		}
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().onSchemeChange.add(onSchemeChange);
		myMomentModel.onChange.add(onMomentModelChange);
		UnitManager.geti().onChange.add(onUnitSystemChange);
		// Refreshing right after subscribing shows the current value without waiting for the next
		// change.
		update();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		stage.getUiManager().onSchemeChange.remove(onSchemeChange);
		myMomentModel.onChange.remove(onMomentModelChange);
		UnitManager.geti().onChange.remove(onUnitSystemChange);
	}

	public void setTransparent(boolean value) {
		if (myIsTransparent == value) return;
		myIsTransparent = value;
		invalidateSkin();
	}
	
	private void update() {
		YoNumber temperature = myMomentModel.weather.temperature;
		float t = temperature.getValue();
		String s;
		// A temperature carrying an error shows "?" instead of a number.
		if (temperature.error != null) {
			s = "?";			
		}
		else {
			s = UnitManager.geti().formatAspect("temperature", t, false);
			// The degree sign is added unless the unit system shows a plus sign and the value is
			// nonzero, so with a plus-sign system and t = 0 the sign is still appended.
			if (UnitManager.geti().getUnitSystem().showPlusSign() && t != 0) {
				
			}
			else s += "\u00B0";
		}
		myTxt.setText(s);
		updateColor();
		// The null check covers a call made before the mark exists.
		if (myExpandMark != null) myExpandMark.setVisible(myIsExpandable);
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		// Layout needs the stage for its dpi scale, so it does nothing while detached.
		if (stage == null) return;
		if (myIsInvalidSkin) updateSkin();
		
		float x, y;
		// Centering example: a width of 100 and a text width of 37 give 50 - 18.5 = 31.5, floored
		// to 31.
		x = getWidth() / 2 - myTxt.getWidth() / 2;
		x = (float)Math.floor(x);
		myTxt.setX(x);
		y = getHeight() / 2 - myTxt.getHeight() / 2;
		y = (float)Math.floor(y);
		myTxt.setY(y);
		float uiScale = stage.getUiManager().dpiScale;
		// The mark sits 8 scaled pixels from the left and bottom edges; at dpiScale 2 that is x =
		// 16.
		myExpandMark.setX((int)((8) * uiScale));
		myExpandMark.setY((int)(actualHeight - DisplayUtil.hackGetHeight(myExpandMark) - 8 * uiScale));
		DisplayUtil.hackSetSize(mySkin, actualWidth, actualHeight);
	}
    private void updateColor() {
        UiManager uiManager = stage.getUiManager();
        int indicatorColor = uiManager.getSchemeInt("color");
        float alpha = uiManager.getSchemeFloat("alpha");
        myTxt.setColor(indicatorColor);
        myTxt.setAlpha(alpha);
        // The mark stays white whatever the scheme color is; only its alpha follows the scheme.
        myExpandMark.setColor(0xffffff);
        myExpandMark.setAlpha(alpha);
    }
    
	/**
	 * Repeating the current value does nothing; a real change updates visibility and the skin,
	 * then notifies listeners with a null argument.
	 */
	public void setExpandable(boolean value) {
		if (myIsExpandable == value) return;
		myIsExpandable  = value;
		if (myExpandMark != null) myExpandMark.setVisible(value);
		invalidateSkin();
		onExpandableChange.dispatch(null);
	}

	public boolean isExpandable() {
		return myIsExpandable;
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		// While transparent, the skin given to setTransparentSkin is returned instead of the
		// default one.
		DisplayObject skin = myDefaultSkin;
		if (myIsTransparent) skin = myTransparentSkin;
		return skin;
	}
	
	public void setTransparentSkin(DisplayObjectContainer value) {
		if (myTransparentSkin == value) return;
		myTransparentSkin = value;
		invalidateSkin();
	}

	public TextField getTxt() {
		return myTxt;
	}


}
