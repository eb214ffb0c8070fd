/*
 * Defers validation of invalidated controls into batched passes and holds per-stage UI state:
 * theme, DPI scale, focus manager and a string-keyed scheme map. invalidateControl queues each
 * control once and triggers a deferred action. When that action runs, validateAllControls takes
 * the queue, climbs from its first entry to the topmost enclosing control, and validates that
 * whole subtree depth first. It removes every visited control from the queue and repeats until the
 * queue is empty. Scheme values are read through typed getters that return sentinel values.
 * schemeUpdated tells listeners through onSchemeChange.
 */
package rs.lib.controls;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;
import rs.lib.thread.DeferredAction;

public class UiManager  {
	public DeferredAction myValidateAction;
	public RsTheme theme;
	public int dpiId = 2;
	public float dpiScale = 1;
	private Stage myStage;
	private UiFocusManager myFocusManager;
	public ArrayList<RsControl> myInvalidControls;
	public Signal onSchemeChange = new Signal();
	private HashMap<String, Object> myScheme = new HashMap<String, Object>();
	
	/**
	 * The pending list is detached before any validation. A control invalidated during this run
	 * goes into a fresh list and calls invalidate on the deferred action again, rather than
	 * growing the queue being drained here.
	 */
	private Runnable validateAllControls = new Runnable() {
		@Override
		public void run() {
				if(myInvalidControls == null) return;
				ArrayList<RsControl> queue = myInvalidControls;
				myInvalidControls = null;
				if(queue.size()==0) return;
				
				boolean shown = false;
				// Passes are capped at 200. From the 20th pass that leaves work behind, every
				// further pass logs a stack trace. At the cap the loop stops and any controls
				// still queued stay unvalidated.
				int max = 200;
				int count = max;
				
				while(true) {
					// One pass clears a whole tree, so several queued controls under the same root
					// are handled together.
					RsControl fc = queue.get(0);
					RsControl rc = findRootControl(fc);

					validateControlTree(queue, rc);
					
						int ql = queue.size();
						if(ql==0) break;
						count --;
						if(count<=max-20) {
							shown = true;
							D.severeStackTrace("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (max-count));
						}
						if(count==0) {
							D.severeStackTrace("RsControl.validateAllControls(), infinite loop, terminated");
							break;
						}
					
				}
				if(shown) D.p("validateAllControls done");
		}
	};
	
	public UiManager(Stage stage) {
		myStage = stage;
		myFocusManager = new UiFocusManager(this);
	}

	public void dispose() {
		if(myValidateAction != null) {
			myValidateAction.dispose();
			myValidateAction = null;
		}
		
		theme = null;
		
		if(myInvalidControls != null) {
			myInvalidControls.clear();
			myInvalidControls = null;
		}
		
		myFocusManager.dispose();
		myFocusManager = null;
		
		myStage = null;
	}
	
	/**
	 * The control is removed from the queue before it is validated, so a control that is both
	 * queued and a descendant is validated once per pass. Recursion follows only children that are
	 * RsControl. A control nested under a plain container is therefore skipped here and stays
	 * queued until it is picked as a root.
	 */
	private void validateControlTree(ArrayList<RsControl> queue, RsControl control) {
		int index = queue.indexOf(control );
		if(index != -1) queue.remove(index);
		
		if(control == null) {
			D.severe("RsControl.validateControlTree(), control is null");
			return;
		}
		
		long t = java.lang.System.currentTimeMillis();
		
		control.validate();
		final int count = control.children.size();
		for (int n = 0; n < count; ++n) {
			DisplayObject child = control.children.get(n);
			if(child instanceof RsControl) {
				validateControlTree(queue, (RsControl)child);
			}
		}
	}
	
	/**
	 * Climbs parent links while each parent is an RsControl and stops at the first null or
	 * non-control parent. A control without a control parent is its own root.
	 */
	private RsControl findRootControl(RsControl c) {
		RsControl fc = c;
		
		DisplayObjectContainer p = c;
		while(p != null) {
			p = p.parent;
			if(p instanceof RsControl) {
				fc = (RsControl)p;
			} else {
				break;
			}
		}
		
		return fc;
	}
	
	/**
	 * The deferred action and the list are created on first use. Duplicates are rejected by a
	 * linear indexOf, so a control already queued does not trigger invalidate again.
	 */
	public void invalidateControl(RsControl control) {
		if(myValidateAction == null) {
			myValidateAction = new DeferredAction(validateAllControls, "RsControl.validateAllControls(), thread=" + Thread.currentThread());
		}
		if(myInvalidControls == null) myInvalidControls = new ArrayList<RsControl>();
		if(myInvalidControls.indexOf(control )==-1) {
			myInvalidControls.add(control );
			myValidateAction.invalidate();
		}
	}


	public void setDpi(int dpiId) {
		this.dpiId = dpiId;
		this.dpiScale = DeviceProfile.getScaleForDpiId(dpiId);
	}

	public Stage getStage() {
		return myStage;
	}

	public UiFocusManager getFocusManager() {
		return myFocusManager;
	}
	
	/**
	 * Returns -1 when the key is missing or its value is not an Integer. A stored -1 cannot be
	 * told apart from those cases.
	 */
	public int getSchemeInt(String key) {
		Object val = getSchemeValue(key);
		if(!(val instanceof Integer)) return -1;
		int v = ((Integer)val).intValue();
		return v;
	}
	
	/**
	 * Only a Float value is returned. A missing key or any other type, a Double included, gives
	 * NaN.
	 */
	public float getSchemeFloat(String key) {
		Object val = getSchemeValue(key);
		if(val == null) return Float.NaN;
		if(!(val instanceof Float)) return Float.NaN;
		float f = ((Float)val).floatValue();
		return f;
	}
	
	public Object getSchemeValue(String key) {
		return myScheme.get(key);
	}
	
	/**
	 * Replaces the map reference without notifying anyone. Call schemeUpdated afterwards so
	 * listeners on onSchemeChange refresh.
	 */
	public void setScheme(HashMap<String, Object> scheme) {
		if(myScheme == scheme) return;
		myScheme = scheme;
	}
	
	public void schemeUpdated() {
		onSchemeChange.dispatch(null);
	}

	
}
