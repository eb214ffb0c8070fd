/*
 * Abstract base for a paged panel bound to a MomentModel. doInit adds the optional skin, a
 * horizontal flow container and a swipe controller, plus a crumb bar when enabled. While on stage,
 * the panel follows UI scheme changes: it caches text color and alpha from the scheme and then
 * calls the doSchemeChange hook. The swipe controller tracks touches on the panel and supplies the
 * selected page index. Subclasses provide the temperature text field.
 */
package yo.lib.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;
import rs.lib.ui.SwipeController;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.crumbBar.CrumbBar;

public abstract class Inspector extends RsControl {
	protected CrumbBar myCrumbBar;
	protected RsFlowContainer myScrolledContainer;
	protected SwipeController mySwipeController;
	public DisplayObjectContainer skin;
	/**
	 * Refreshes the cached colors before the subclass hook runs, so doSchemeChange already sees
	 * the new scheme values.
	 */
	private EventListener onSchemeChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			updateColor();
			doSchemeChange();
		}
	};
	public Signal onAction = new Signal();
	/**
	 * Read only in doInit, so setCrumbBarVisible has an effect only when called before init. After
	 * that, the crumb bar is neither added nor removed.
	 */
	private boolean myIsCrumbBarVisible = true;
	public boolean allowClip = true;
	protected List<RsControl> myPages = new ArrayList<RsControl>();
	protected Rectangle myHelperRect = new Rectangle();
	protected int myFlowRowCount = 5;
	protected boolean myIsProviderOnFrontPage = false;
	private int myTextColor = 0xffffff;
	private float myTextAlpha = 0;
	protected MomentModel myMomentModel;

	public Inspector (MomentModel momentModel) {
		myMomentModel = momentModel;
	}

	@Override
	protected void doInit () {
		// The skin is added before the container and the crumb bar, so it is drawn underneath
		// them.
		if (skin != null) {
			addChild(skin);
		}

		myScrolledContainer = new RsFlowContainer(new HorizontalLayout());
		myScrolledContainer.name = "container";
		// Invisible pages still take part in the horizontal layout, so page positions do not shift
		// when a page is hidden.
		myScrolledContainer.setSkipInvisible(false);
		addChild(myScrolledContainer);

		mySwipeController = new SwipeController();
		mySwipeController.touchTransparent = true;
		if (myIsCrumbBarVisible) {
			myCrumbBar = new CrumbBar();
			addChild(myCrumbBar);
		}
	}

	@Override
	protected void doDispose () {
		if (mySwipeController != null) mySwipeController.dispose();
	}

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		// Reads the scheme once on stage entry, so color and alpha are valid before any
		// scheme-change event arrives.
		updateColor();
		UiManager uiManager = stage.getUiManager();
		uiManager.onSchemeChange.add(onSchemeChange);
		mySwipeController.startTouchListening(this);
	}

	@Override
	protected void doStageRemoved () {
		// Runs before super.doStageRemoved so that stage is still available for reaching the
		// UiManager.
		UiManager uiManager = stage.getUiManager();
		uiManager.onSchemeChange.remove(onSchemeChange);
		mySwipeController.stopTouchListening();
		super.doStageRemoved();
	}

	protected void doSchemeChange () {
	}

	public MomentModel getMomentModel () {
		return myMomentModel;
	}

	public CrumbBar getCrumbBar () {
		return myCrumbBar;
	}

	public SwipeController getSwipeController () {
		return mySwipeController;
	}

	public TextField getTemperatureTxt () {
		return doGetTemperatureTxt();
	}

	/**
	 * Valid only after doInit has created the swipe controller.
	 */
	public int getSelectedPageIndex () {
		return mySwipeController.getSelectedIndex();
	}
	
	/**
	 * Needs a non-null stage, so it only works between stage add and removal.
	 */
	private void updateColor () {
		UiManager uiManager = stage.getUiManager();
		myTextColor = uiManager.getSchemeInt("color");
		myTextAlpha = uiManager.getSchemeFloat("alpha");
	}

	public int getTextColor () {
		return myTextColor;
	}
	
	public float getTextAlpha () {
		return myTextAlpha;
	}
	
	public void setCrumbBarVisible (boolean value) {
		myIsCrumbBarVisible = value;
	}

	protected abstract TextField doGetTemperatureTxt ();

}
