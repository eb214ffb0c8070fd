/*
 * Builds one PhoneInspector per controller for the host screen's moment model, created lazily on
 * the first createView() call. Any action from that view turns the inspector option off. dispose()
 * unsubscribes and releases the view, so a later createView() builds a fresh one.
 */
package yo.app.view.phone;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.model.options.OptionsInspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.inspector.phone.PhoneInspector;

public class PhoneInspectorController {

	
	
	private PhoneInspector myView;
	private AppPhoneScreen myHost;
	
	public PhoneInspectorController(AppPhoneScreen host) {
		myHost = host;
	}
	
	public PhoneInspector createView() {
		if(myView == null){
			MomentModel momentModel = myHost.getApp().getModel().getMomentModel();
			myView = new PhoneInspector(momentModel);
			myView.setInteractive(true);
			myView.onAction.add(onInspectorAction);
		}
		return myView;
	}
	
	public void dispose() {
		if(myView != null){
			myView.onAction.remove(onInspectorAction);
			myView.dispose();
			myView = null;
		}
	}
	
	private EventListener onInspectorAction = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			OptionsInspector.setVisible(false);
			
		}
	};

}
