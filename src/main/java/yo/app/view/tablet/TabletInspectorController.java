/*
 * Owns a ClassicInspector bound to the moment model; an inspector action switches the inspector
 * option off and applies the view thread's deferrer, and dispose() unhooks that listener before
 * disposing the view.
 */
package yo.app.view.tablet;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.model.AppModel;
import yo.host.model.HostModel;
import yo.host.model.options.OptionsInspector;
import yo.lib.ui.inspector.classic.ClassicInspector;

public class TabletInspectorController {
	private App myApp;
	private ClassicInspector myView;
	
	public TabletInspectorController(App app) {
		myApp = app;
	}

	public ClassicInspector createView() {
		AppModel model = myApp.getModel();
		myView = new ClassicInspector(model.getMomentModel());
		myView.allowClip = HostModel.ALLOW_CLIP;
		myView.setInteractive(true);
		myView.onAction.add(onInspectorAction);
		return myView;
	}
	
	private EventListener onInspectorAction = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			
			OptionsInspector.setVisible(false);
			
			myView.getThreadController().getDeferrer().apply();

		}
	};
	
	/**
	 * Does nothing before createView or after an earlier dispose, since myView is null then.
	 */
	public void dispose() {
		if (myView != null) {
			myView.onAction.remove(onInspectorAction);
			myView.dispose();
			myView = null;
		}
	}

	public ClassicInspector getView() {
		return myView;
	}
}
