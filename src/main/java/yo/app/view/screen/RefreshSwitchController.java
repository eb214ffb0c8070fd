/*
 * Implements a pull-down refresh indicator driven by the stage touch controller's vertical swipe
 * events. During a swipe, the downward drag distance becomes a y shift of the view below its base
 * location and a dp distance that sets the view's alpha and rotation. When the swipe ends the
 * shift returns to 0, so the view animates back to its base. While that runs, a per-tick listener
 * recomputes alpha from the view's actual y. A swipe that ends beyond ACTION_DISTANCE dp triggers
 * a weather update and an analytics hit. requestView must create the view before a base location
 * is set or a swipe arrives, because those paths use it directly.
 */
package yo.app.view.screen;

import android.util.DisplayMetrics;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.animator.Animator;
import rs.lib.animator.AnimatorListenerAdapter;
import rs.lib.animator.ObjectAnimator;
import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.MathUtil;

import yo.app.view.StageTouchController;
import yo.host.Host;

public class RefreshSwitchController {
	/**
	 * Pull distance in dp that counts as a refresh; it is also the scale for alpha and rotation.
	 */
	private static final float ACTION_DISTANCE = 60;
	private AppScreen myHost;
	private RefreshSwitch myView;
	private ObjectAnimator myYAnimator;
	private float myTargetY = Float.NaN;
	private float myTargetX = Float.NaN;
	private float myBaseX = Float.NaN;
	private float myBaseY = Float.NaN;
	private float myYShift = Float.NaN;
	private float myDistance = Float.NaN;
	
	public RefreshSwitchController(AppScreen host)
	{
		myHost = host;
		
		StageTouchController t = getStageTouchController();
		t.onVerticalSwipeStart.add(onVerticalSwipeStart);
		t.onVerticalSwipeProgress.add(onVerticalSwipeProgress);
		t.onVerticalSwipeEnd.add(onVerticalSwipeEnd);
	}
	
	public void dispose() {
		StageTouchController t = getStageTouchController();
		t.onVerticalSwipeStart.remove(onVerticalSwipeStart);
		t.onVerticalSwipeProgress.remove(onVerticalSwipeProgress);
		t.onVerticalSwipeEnd.remove(onVerticalSwipeEnd);
	}
	
	private Animator.AnimatorListener yAnimatorListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			// Once the return animation ends, the tick listener comes off so alpha stops tracking
			// y.
			myHost.getApp().glThreadController.getOnTickSignal().remove(alphaTick);
		}
	};
	
	private EventListener alphaTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Distance is measured from the animated y back to the base. It is clamped at 0 and
			// turned into dp with the display density, so 120 px at density 2 is 60 dp.
			float value = Math.max(0, myView.getY() - myBaseY);
			DisplayMetrics dm = myHost.getApp().getContext().getResources().getDisplayMetrics();
			float dp = value / dm.density;
			reflectDistnaceInView(dp);
		}
	};
	
	private EventListener onVerticalSwipeStart = new EventListener() {
		@Override
		public void onEvent(Event e) {
			D.p("onVerticalSwipeStart()");
		}
	};
	
	private EventListener onVerticalSwipeEnd = new EventListener() {
		@Override
		public void onEvent(Event e) {
			D.p("onVerticalSwipeEnd()");
			myYShift = 0;
			updateTarget();
			// Uses the last distance recorded during progress; it must exceed 60 dp, so exactly 60
			// does not refresh.
			if (myDistance > ACTION_DISTANCE) {
				action();
			}
		}
	};
	
	private EventListener onVerticalSwipeProgress = new EventListener() {
		@Override
		public void onEvent(Event e) {
			RsMotionEvent me = (RsMotionEvent)e;
			Point start = getStageTouchController().getDragTouchPoint();
			// Measured from where the drag began. An upward drag clamps to 0, and with density 2 a
			// drag from y 300 to 420 gives a shift of 120 px and 60 dp.
			float dy = me.getY() - start.y;
			float shift = Math.max(0, dy);
			DisplayMetrics dm = myHost.getApp().getContext().getResources().getDisplayMetrics();
			float dp = shift / dm.density;
			myDistance = dp;
			reflectDistnaceInView(dp);
			myYShift = shift;
			updateTarget();
		}
	};
	
	private RefreshSwitch createView()
	{
		myView = new RefreshSwitch();
		return myView;
	}
	
	public void setBaseLocation(float x, float y) {
		if (myBaseX != x || myBaseY != y) {
			myBaseX = x;
			myBaseY = y;
			updateTarget();
		}
	}

	private void updateTarget() {
		float targetX = myBaseX;
		// The x target is always the base x; only y moves, by the current shift.
		float targetY = myBaseY + myYShift;
		if (myTargetX == targetX && myTargetY == targetY) return;
		myTargetX = targetX;
		myTargetY = targetY;
		// During a drag, or while the view is fully transparent, the view jumps to the target so
		// it follows the finger with no lag. Otherwise it animates over 400 ms.
		if (getStageTouchController().isVerticalDragged() || myView.getAlpha() == 0) {
			myView.setX(myTargetX);
			myView.setY(myTargetY);
		} else {
			if (myYAnimator == null) {
				ObjectAnimator a = ObjectAnimator.ofFloat(myView, "y");
				a.setDuration(400);
				myYAnimator = a;
				myYAnimator.addListener(yAnimatorListener);
			}
			myYAnimator.setFloatValues(targetY);
			if (myYAnimator.isRunning()) myYAnimator.cancel();
			myYAnimator.start();
			// Alpha is tied to the animated y through this tick listener until yAnimatorListener
			// removes it at the end.
			myHost.getApp().glThreadController.getOnTickSignal().add(alphaTick);
		}
	}

	protected void reflectDistnaceInView(float dp) {
		float alpha = MathUtil.linearReflection(dp, 5, ACTION_DISTANCE, 0, 1);
		myView.setAlpha(alpha);
		float iconAlpha = MathUtil.linearReflection(dp, 5, ACTION_DISTANCE, 0, 0.7f);
		// Past the action distance the icon goes to full alpha, scaled by the scheme's alpha, as a
		// cue that releasing will refresh.
		if (dp > ACTION_DISTANCE) iconAlpha = 1.0f;
		float value = myView.stage.getUiManager().getSchemeFloat("alpha");
		myView.icon.setAlpha(iconAlpha * value);
		// Rotation is dp times pi over ACTION_DISTANCE radians: 30 dp gives a quarter turn and 60
		// dp a half turn.
		myView.setRotation((float)(dp * Math.PI / ACTION_DISTANCE));
	}
	
	public RsControl getView()
	{
		return myView;
	}

	public RsControl requestView() {
		if (myView == null) {
			myView = createView();
			myView.init();
		}
		return myView;
	}
	
	private StageTouchController getStageTouchController()
	{
		return myHost.getApp().getView().screen.getStageTouchController();
	}

	private void action()
	{
		// The analytics hit is queued to run on the main thread, while updateWeather is called
		// directly on the current one.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
				b.setCategory("Action");
				b.setAction("updateWeather");
				b.setLabel("pull");
				Host.geti().getTracker().send(b.build());
			}
		});
		myHost.getApp().updateWeather();
	}
}
