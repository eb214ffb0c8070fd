/*
 * Shows a wait screen while tasks added through it run, and raises onStart and onFinish around
 * each busy period. start() must come first: it creates a watcher CompositeTask that the wait
 * screen displays, and every added task becomes its child. When the composite reports all children
 * finished, the fade-out is delayed by three deferred passes and done only if no new child arrived
 * meanwhile; a successful fade-out ends the running state. Texture reloads from the renderer are
 * added automatically with an instant fade-in.
 */
package yo.host.view;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.thread.Deferrer;
import rs.lib.thread.RsThreadManager;

import yo.host.Host;
import yo.lib.ui.screen.wait.WaitScreen;

public class WaitScreenController {
	private PixiRenderer myRenderer;
	private WaitScreen myWaitScreen;
	private CompositeTask myWatcherTask;
	/**
	 * Runs the deferrer's pending work, then nests three invokeLater hops before checking; a task
	 * added during those hops leaves a child in the watcher, so the fade-out is skipped.
	 */
	private EventListener onAllTasksFinished = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Deferrer deferrer = RsThreadManager.getCurrentThreadController().getDeferrer();
            deferrer.apply();
            deferrer.invokeLater(new Runnable() {
                @Override
                public void run() {
                    deferrer.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            deferrer.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    if(!myWaitScreen.isDisposed() && myWatcherTask.getChildren().size() == 0)
                                        myWaitScreen.fadeOut(onFadeOut);
                                }
                            });
                        }
                    });
                }
            });
        }
    };
	
	/**
	 * onStart is dispatched when the first task arrives while idle, onFinish after the wait screen
	 * has fully faded out.
	 */
	public Signal onStart = new Signal(); 
	public Signal onFinish = new Signal();
	public String name = "empty";
	
	private boolean myIsRunning = false;
    /**
     * A cancelled fade-out, or one finishing while not running, leaves the state unchanged.
     */
    private WaitScreen.FinishCallback onFadeOut = new WaitScreen.FinishCallback() {

        @Override
        public void onFinish(boolean success) {
            if(!success) return;
            if(myIsRunning) WaitScreenController.this.onFinish();
        }
    };
	
	/**
	 * Builds a visible wait screen with a 0.3 second fade, linked to the host model's location
	 * manager.
	 */
	public WaitScreenController(PixiRenderer renderer) {
		myRenderer = renderer;
		WaitScreen ws = new WaitScreen();
		ws.fadeIntervalSec = 0.3f;
		ws.setLocationManager(Host.geti().getModel().getLocationManager());
		ws.setVisible(true);
		ws.invalidate();
		myWaitScreen = ws;
	}
	
	/**
	 * Each call makes a new watcher task; the texture reload listener is added here and removed in
	 * dispose().
	 */
	public void start() {
        myWatcherTask = new CompositeTask();
        myWatcherTask.setName(name);
        myWatcherTask.setWatcher(true);
        myWatcherTask.onFinishSignal.add(onAllTasksFinished);
        myWaitScreen.setTask(myWatcherTask);
        myRenderer.getTextureManager().onReloadStarted.add(onTextureManagerReloadStarted);
	}
	
	public void dispose() {
        myWaitScreen.dispose();
        myRenderer.getTextureManager().onReloadStarted.remove(onTextureManagerReloadStarted);
        if(myWatcherTask != null){
            myWatcherTask.onFinishSignal.remove(onAllTasksFinished);
            myWatcherTask = null;
        }
	}

    /**
     * Hands the reload task to the wait screen's thread, where it is added with an instant fade-in
     * unless it has already finished by then.
     */
    private EventListener onTextureManagerReloadStarted = new EventListener() {

        @Override
        public void onEvent(Event e) {
            final Task textureReloadTask = myRenderer.getTextureManager().getReloadTask();
            myWaitScreen.getThreadController().queueEvent(new Runnable() {
                @Override
                public void run() {
                    if(textureReloadTask.isFinished()) return;
                    addTask(textureReloadTask, true);
                }
            });
            textureReloadTask.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    textureReloadTask.onFinishSignal.remove(this);
                }
            });
        }
    };

    /**
     * Does nothing if start() has not run or the task is already finished. With instantFadeIn the
     * screen appears at once and the task is added and started only if it is not already running;
     * otherwise the task starts after the fade-in completes.
     */
    public void addTask(final Task task, boolean instantFadeIn) {
        if(myWatcherTask == null) {
			D.severeStackTrace("myWatcherTask is null");
			return;
		}
        if(task.isFinished()) return;
        if(!myIsRunning) onStart();
        if(instantFadeIn){
            myWaitScreen.instantFadeIn();
            if(!task.isRunning()){
                myWatcherTask.add(task);
                task.start();
            }
            return;
        }
        // After a successful fade-in, skips tasks that were cancelled or started meanwhile; the
        // screen is expected to be fully opaque at this point.
        WaitScreen.FinishCallback callback = new WaitScreen.FinishCallback() {

            @Override
            public void onFinish(boolean success) {
                if (!success)
                    return;
                if (task.isCancelled() || task.isRunning())
                    return;
                if (myWaitScreen.getAlpha() != 1)
                    D.severeStackTrace("unexpected condition");
                myWatcherTask.add(task);
                task.start();
            }
        };
        myWaitScreen.fadeIn(callback);
    }


	/**
	 * Guards the idle-to-running transition so onStart is dispatched once per busy period; a
	 * second call is only logged.
	 */
	private void onStart() {
        if(myIsRunning) {
            D.severe("WaitScreenController.onStart(), already running, name="+name);
            return;
        }
        myIsRunning = true;
        onStart.dispatch(null);
	}

    /**
     * Mirror guard: onFinish is dispatched only when leaving the running state.
     */
    private void onFinish() {
        if(!myIsRunning) {
            D.severe("WaitScreenController.onFinish(), not running, name="+name);
            return;
        }
        myIsRunning = false;
        onFinish.dispatch(null);
    }

    public WaitScreen getView(){
        return myWaitScreen;
    }

	public boolean isRunning(){
		return myIsRunning;
	}

}
