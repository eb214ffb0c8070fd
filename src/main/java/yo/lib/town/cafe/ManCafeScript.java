/*
 * Runs a man seated in a cafe: it claims the chair, plays sip animations on timers, toasts when
 * others share the table, and eventually walks him off along a random street route. doStart and
 * doFinish attach and detach the chair, armature and signal listeners. doTick drives every timer.
 * A timer holds -1 while idle and fires once when it drops below zero. The exit and leaving timers
 * only raise a pending flag, and the man leaves once no sip is in progress.
 */
package yo.lib.town.cafe;

import dragonBones.Armature;
import dragonBones.animation.Animation;
import dragonBones.events.AnimationEvent;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;
import yo.lib.town.man.ManScript;
import yo.lib.town.street.StreetLocation;

public class ManCafeScript extends ManScript {
	public ManCafeScript(Man man) {
		this(man, null);
	}

	/**
	 * location may be null; then no chair is claimed, no exit timer or toasts are scheduled,
	 * updateLeaving does nothing and exitCafe returns early.
	 */
	public ManCafeScript(Man man, CafeChairLocation location) {
		super(man);
		myLocation = location;
	}

	@Override
	protected void doStart() {
		if (myLocation != null) {
			myLocation.man = myMan;
		}

		// The Cafe armature is parked on the first drinkUp frame, and its complete event is the
		// only place myIsDrinking is cleared.
		myCafeArmature = myMan.getBody().selectArmature("Cafe");
		myCafeArmature.getAnimation().gotoAndStop("drinkUp");
		myCafeArmature.addEventListener("complete", onAnimationComplete);

		myMan.getBody().setPlay(true);

		if (myLocation != null) {
			// The stay length comes from the cafe's stayRange; when it runs out, the man leaves at
			// the next moment he is not drinking.
			myExitTimer = (long)RandomUtil.range(myLocation.cafe.stayRange);
		}

		if (myMan.getLandscape() != null) myMan.getLandscape().getStageModel().onChange.add(onStageModelChange);
		if (myLocation != null) {
			myLocation.cafe.onOpenChange.add(onCafeOpenChange);

		}

		// The current armature is stopped, so the figure stays still until the first drinkUp timer
		// fires.
		myMan.getBody().getCurrentArmature().getAnimation().stop();

		scheduleDrinkUp();
		if (myLocation != null) scheduleToast();
	}

	@Override
	protected void doFinish() {
		if (myLocation != null) {
			myLocation.man = null;
		}
		// These removals mirror the registrations in doStart, so no cafe, weather or animation
		// callback reaches a finished script.
		myCafeArmature.removeEventListener("complete", onAnimationComplete);
		if (myLocation != null) myLocation.cafe.onOpenChange.remove(onCafeOpenChange);
		// As in doStart, the stage model listener is only touched when a landscape is present.
		if (myMan.getLandscape() != null) myMan.getLandscape().getStageModel().onChange.remove(onStageModelChange);
		myCafeArmature = null;
		if (myIsCancelled) {

		}
	}

	/**
	 * myLeavingTimer == -1 means not leaving. Example: the cafe closes while the timer is idle, so
	 * good is false and a 2000-10000 leave countdown starts; if it reopens first, the timer is
	 * reset to -1 and the countdown is cancelled.
	 */
	private void updateLeaving() {
		if (myLocation == null) return;
		boolean good = myLocation.cafe.isOpen() && myLocation.cafe.isGoodWeather();
		// Only react when the leaving state no longer matches the conditions
		if (good != (myLeavingTimer == -1)) {
			if (good) {
				myLeavingTimer = -1;
			} else {
				myLeavingTimer = (long)RandomUtil.range(LEAVING_RANGE);
			}
		}
	}

	@Override
	protected void doTick(float dt) {
		// Each timer is set to -1 before its action runs, so the action may reschedule that same
		// timer without the value being lost.
		if (myDrinkUpTimer != -1) {
			myDrinkUpTimer -= dt;
			if (myDrinkUpTimer < 0) {
				myDrinkUpTimer = -1;
				drinkUp();
			}
		}
		if (myDrinkDownTimer != -1) {
			myDrinkDownTimer -= dt;
			if (myDrinkDownTimer < 0) {
				myDrinkDownTimer = -1;
				drinkDown();
			}
		}
		if (myToastTimer != -1) {
			myToastTimer -= dt;
			if (myToastTimer < 0) {
				myToastTimer = -1;
				toast();
				// toast() may do nothing when conditions fail, but rescheduling here keeps toast
				// attempts recurring for as long as the script runs.
				scheduleToast();
			}
		}
		if (myExitTimer != -1) {
			myExitTimer -= dt;
			if (myExitTimer < 0) {
				myExitTimer = -1;
				myExitPending = true;
			}
		}
		if (myLeavingTimer != -1) {
			myLeavingTimer -= dt;
			if (myLeavingTimer < 0) {
				myLeavingTimer = -1;
				myExitPending = true;
			}
		}

		// Leaving waits until the drinkDown animation completes and street life exists; until then
		// the pending flag stays set and this check repeats every tick.
		if (myExitPending && !myIsDrinking) {
			if (myMan.getStreetLife() != null) {
				exitCafe();
			}
		}
	}

	private void exitCafe() {
		if (myLocation == null) return;
		CafeChairLocation chair = myLocation;
		// The route starts at the chair and ends at a destination chosen by the men controller,
		// and a route script then takes over the man.
		StreetLocation poi = myMan.getStreetLife().getMenController().randomiseRouteFinish(myMan, chair);
		ArrayList<StreetLocation> route = myMan.getStreetLife().getMenController().randomiseRoute(chair, poi);
		ManRouteScript p = new ManRouteScript(myMan, route);
		myMan.runScript(p);
	}

	private void scheduleDrinkUp() {
		myDrinkUpTimer = (long)RandomUtil.range(DRINK_UP_RANGE);
	}

	private void scheduleToast() {
		myToastTimer = (long)RandomUtil.range(TOAST_RANGE);
	}

	/**
	 * A request made mid-sip only pushes the next sip later; otherwise one drinkUp plays and
	 * drinkDown is scheduled 2000-4000 later.
	 */
	private void drinkUp() {
		if (myIsDrinking) {
			scheduleDrinkUp();
		} else {
			myIsDrinking = true;
			Armature cur = myMan.getManBody().getCurrentArmature();
			Animation a = cur.getAnimation();
			a.setTimeScale(1);
			a.gotoAndPlay("drinkUp", 1);
			scheduleDrinkDown();

		}
	}

	private void scheduleDrinkDown() {
		myDrinkDownTimer = (long)RandomUtil.range(DRINK_DOWN_RANGE);
	}

	/**
	 * myIsDrinking stays true here until the complete event for drinkDown arrives, and the next
	 * sip is already scheduled.
	 */
	private void drinkDown() {
		Armature cur = myMan.getManBody().getCurrentArmature();
		Animation a = cur.getAnimation();
		a.setTimeScale(1);
		a.gotoAndPlay("drinkDown", 1);
		scheduleDrinkUp();
	}

	public void requestToast() {
		if (canToast()) {
			drinkUp();
		}
	}

	private void toast() {
		// The table is asked to start a toast with this man before he raises his own glass.
		if (canToast() && myLocation.table != null) {
			myLocation.table.requestToast(myMan);
			drinkUp();
		}
	}

	private boolean canToast() {
		CafeTable table = myLocation.table;
		// A toast needs at least two men at the table and no sip in progress.
		if (table != null && table.findMenCount() >= 2 && !myIsDrinking) {
			return true;
		}
		return false;
	}

	/**
	 * Timer ranges are in dt units and written as seconds times 1000, so a sip comes every 5-60
	 * thousand units.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final Range DRINK_UP_RANGE = new Range(5 * 1000, 60 * 1000);
	@SuppressWarnings("SpellCheckingInspection")
	private static final Range DRINK_DOWN_RANGE = new Range(2 * 1000, 4 * 1000);
	@SuppressWarnings("SpellCheckingInspection")
	private static final Range TOAST_RANGE = new Range(5 * 1000, 60 * 1000);
	private static final Range LEAVING_RANGE = new Range(2 * 1000, 10 * 1000);

	private Armature myCafeArmature;
	private EventListener onCafeOpenChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateLeaving();
		}
	};

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta d = (YoStageModelDelta)((DeltaEvent)event).delta;
			// Only full updates or weather changes can alter the good-weather condition used by
			// updateLeaving.
			if (d.all || d.weather) {
				updateLeaving();
			}
		}
	};
	private EventListener onAnimationComplete = new EventListener() {

		@Override
		public void onEvent(Event event) {
			AnimationEvent e = (AnimationEvent)event;
			if (myIsDrinking) {
				// Completion of drinkUp is ignored; only drinkDown ends a sip.
				if (RsUtil.equal(e.getAnimationName(), "drinkDown")) {
					myIsDrinking = false;
				}
			}
		}
	};
	private long myDrinkUpTimer = -1;
	private long myDrinkDownTimer = -1;
	private boolean myIsDrinking = false;
	private long myToastTimer = -1;
	private long myExitTimer = -1;
	private long myLeavingTimer = -1;
	private boolean myExitPending = false;
	private CafeChairLocation myLocation;
}
