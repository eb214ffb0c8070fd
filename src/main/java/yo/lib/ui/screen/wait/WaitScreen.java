/*
 * A full-stage overlay with a solid background that hosts one WaitScreenPage at a time and fades
 * its own alpha in and out. The page is attached only while the screen is visible and has a
 * parent, and it is sized to the screen on every layout. Completion is true when the task is
 * absent or finished and the page also reports complete; onCompleteChange fires only when that
 * value flips. requestProgressPage lazily builds a ProgressWaitPage with the manager given to
 * setLocationManager, so that setter has to run first.
 */
package yo.lib.ui.screen.wait;

import rs.lib.display.RsBox;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.FontStyle;
import rs.lib.pixi.Quad;
import rs.lib.task.Task;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationManager;

public class WaitScreen extends RsBox {
	
	/**
	 * When set, every alpha is scaled by 0.8, so a full fade-in ends at 0.8 and what lies beneath
	 * shows through.
	 */
	public static boolean DEBUG_TRANSPARENT = false;
	
	private static final int BACKGROUND = 0x142637;

	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;
	public FontStyle temperatureFontStyle; // font style for temperature

	private Quad myBackground;

	public Signal onCompleteChange;
    public Signal onVisibleChange;
	
	private WaitScreenPage myPage;
	private ProgressWaitPage myProgressPage;
	private Task myTask;
    private LocationManager myLocationManager;

    public float fadeIntervalSec = 0.4f;

	private boolean myIsComplete;
	private boolean myIsFadePending = false;
	private long myStartMs = 0;
	private float myStartAlpha = 0;
	private float myFinishAlpha = 0;
	private FinishCallback myFadeFinishCallback;
	/**
	 * Either onFadeIn or onFadeOut; it wraps myFadeFinishCallback, and both are cleared before
	 * they are invoked, so each callback runs at most once.
	 */
	private FinishCallback myFadeFinishHandler;

    private Timer myTimer;

    public interface FinishCallback {
        void onFinish(boolean success);
    }

	public WaitScreen() {
		name = "WaitScreen";
		myBackground = new Quad();
		myBackground.setColor(BACKGROUND);
		myBackground.name = "background";
		addChild(myBackground);

		onCompleteChange = new Signal();
        onVisibleChange = new Signal();

		myPage = null;
		onCompleteChange = new Signal();
        myTimer = new Timer(1);

	}

    @Override
    protected void doDispose() {
        // The page is disposed here only when it has no parent.
        if (myPage != null && myPage.parent == null) {
            myPage.dispose();
            myPage = null;
        }
        myProgressPage = null;
        myTimer.stop();
        myTimer = null;
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // The screen takes the stage size on attach only while its content is visible; resize
        // events are tracked only in that state too.
        if (isContentVisible()) setSize(stage.getWidth(), stage.getHeight());

    }

    @Override
    public void doStageRemoved() {
        super.doStageRemoved();
    }

    @Override
	protected void doContentVisible(boolean val) {
		if (stage != null) {
			if (val) {
				stage.onResize.add(onStageResize);
				setSize(stage.getWidth(), stage.getHeight());
                invalidate();
                apply();
			}
			else {
				stage.onResize.remove(onStageResize);
			}
		}
		
		updatePageAttach();

        onVisibleChange.dispatch(null);
	}

	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(DEBUG_TRANSPARENT ? alpha * 0.8f : alpha);
	}

    private void updatePageAttach() {
		if (myIsDisposed) return;

		// A page counts as attached only while the screen is visible and parented. It is added and
		// sized before attach, so its doAttach sees real dimensions. The disposed check stops
		// pages from being reattached during teardown.
		boolean isAttached = isVisible() && parent != null;
		if (myPage != null && myPage.isAttached() != isAttached) {
			if (!isAttached) {
				myPage.detach();
				removeChild(myPage);
			}
			else {
				addChild(myPage);
				myPage.setSize(getWidth(), getHeight());
				myPage.attach();
                invalidate();
			}
		}
	}

    @Override
	protected void doLayout() {
		if (myPage != null) {
			myPage.setSize(getWidth(), getHeight());
		}

        myBackground.setSize(getWidth(), getHeight());
	}
	
	public void setPage(WaitScreenPage page) {
		// page must not be null. The previous page is detached and loses the completion listener,
		// but it is not disposed.
		if (myPage == page) return;
		if (myPage != null) {
			myPage.onCompleteChange.remove(onPageCompleteChange);
			if (myPage.isAttached()) {
				myPage.detach();
				removeChild(myPage); 
			}
		}
		page.onCompleteChange.add(onPageCompleteChange);
		myPage = page;

		updatePageAttach();
	}
	
	public WaitScreenPage getPage() {
		return myPage;
	}

    public void fadeIn(FinishCallback callback) {
		if (myIsFadePending) {
			cancelFade();
		}
		
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeIn;
		
		// The screen is made visible before fading from its current alpha; fadeOut instead hides
		// the screen only when its fade finishes.
		setVisible(true);
		fadeTo(1);
	}
	
	public void fadeOut(FinishCallback callback) {
		if (myIsFadePending) {
			cancelFade();
		}
		
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeOut;
		
		fadeTo(0);
	}
	
	private void onFadeFinish(boolean success) {
		FinishCallback callback = myFadeFinishHandler;
		myFadeFinishHandler = null;
		if (callback != null) {
			callback.onFinish(success);
		}
	}
	
	public void instantFadeIn() {
		setVisible(true);
		setAlpha(1);
	}
	
	public void instantFadeOut() {
		setVisible(false);
		setAlpha(0);
	}

	/**
	 * If alpha is already at the target, the finish callback runs at once with success. Otherwise
	 * timer ticks move alpha from the start value to the target.
	 */
	private void fadeTo(float alpha) {
		if (myIsFadePending) {
			cancelFade();
		}
		
		float curAlpha = getAlpha();
		if (curAlpha == alpha) {
			onFadeFinish(true);
			return;
		}
		
		myStartMs = System.currentTimeMillis();
		myStartAlpha = getAlpha();
		myFinishAlpha = alpha;
		myIsFadePending = true;
        myTimer.onTick.add(tick);
		myTimer.reset();
		myTimer.start();
	}
	
	private void completeFade() {
		myIsFadePending = false;
		myTimer.stop();
        myTimer.onTick.remove(tick);
		
		onFadeFinish(true);
	}
	
	private void cancelFade() {
		if (myIsFadePending) {
			myTimer.stop();
            myTimer.onTick.remove(tick);
			// A cancelled fade reports false to the pending callback, which a new fadeIn or
			// fadeOut triggers before installing its own callback.
			onFadeFinish(false);
		}
		
		myIsFadePending = false;
	}
	
	public void setTask(Task task) {
		// The page is told about the swap before the new task's finish listener is added, and
		// completion is then recomputed.
		if (myTask == task) return;
		if (myTask != null) {
			myTask.onFinishSignal.remove(onTaskFinish);
		}
		Task oldTask = myTask;
		myTask = task;
		if (myPage != null) {
			myPage.onTaskChange(task, oldTask);
		}
		if (task != null) {
			task.onFinishSignal.add(onTaskFinish);
		}
		
		validateComplete();
	}
	
	private void validateComplete() {
		boolean isComplete = myTask == null || myTask.isFinished();
		// A page that is not complete holds the screen incomplete even after the task finishes.
		if (myPage != null && !myPage.isComplete()) isComplete = false;

		if (myIsComplete != isComplete) {
			myIsComplete = isComplete;
			onCompleteChange.dispatch(null);
		}
	}

	private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
			// t is the elapsed fraction of fadeIntervalSec. With 0.4 s and 200 ms elapsed, t =
			// 0.5, so a fade from 0 to 1 sets alpha 0.5; past 400 ms t is clamped to 1 and the
			// fade completes.
			float t = (System.currentTimeMillis() - myStartMs) / (fadeIntervalSec * 1000);
			boolean finish = false;
			if (t > 1) {
				finish = true;
				t = 1;
			}

			float alpha = myStartAlpha + t * (myFinishAlpha - myStartAlpha);
			setAlpha(alpha);
			if (finish) {
				completeFade();
			}
        }
	};

	private EventListener onStageResize = new EventListener() {
        @Override
        public void onEvent(Event event) {
			// A hidden screen ignores resizes until it becomes visible again.
			if (isVisible()) {
				setSize(stage.getWidth(), stage.getHeight());
				apply();
			}
		}
	};

    private EventListener onPageCompleteChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			validateComplete();
		}
	};

	private EventListener onTaskFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
			validateComplete();
		}
	};
	
	private FinishCallback onFadeIn = new FinishCallback() {
		@Override
		public void onFinish(boolean success) {
			FinishCallback callback = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (callback != null) {
				callback.onFinish(success);
			}
		}
	};
	
	private FinishCallback onFadeOut = new FinishCallback() {
		@Override
		public void onFinish(boolean success) {
			FinishCallback callback = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (callback != null) {
				callback.onFinish(success);
			}
			// Hiding happens even when the fade was cancelled, after the caller's callback has
			// run.
			setVisible(false);
		}
	};

    public Task getTask() {
        return myTask;
    }

    public ProgressWaitPage getProgressPage() {
        return myProgressPage;
    }

    public void setLocationManager(LocationManager v) {
        myLocationManager = v;
    }

    /**
     * Created once and reused; it is not installed as the current page, which callers do through
     * setPage.
     */
    public ProgressWaitPage requestProgressPage() {
        if (myProgressPage == null) {
            myProgressPage = new ProgressWaitPage(this, myLocationManager);
        }
        return myProgressPage;
    }
}
