/*
 * Base of inspector lines and parts. attach stores the host, lets the subclass build its view,
 * adds the view to the page and fills it; detach undoes the page link. Subclasses supply the view,
 * the update and optional scheme handling.
 */
package yo.lib.ui.inspector;

import rs.lib.controls.RsControl;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;

/**
 * One line or part of an inspector. Attaching builds the view, puts it on a page and fills it,
 * so a part attached during layout shows current data at once.
 */
public abstract class InspectorPart<T extends Inspector> {
	protected T myHost;
	private boolean myIsAttached = false;

	public void attach(T host, RsControl page) {
		// The host must be set before doAttach, because subclasses read font styles and the moment
		// model from it while building the view.
		myHost = host;
		doAttach();
		// getView must be non-null once doAttach has run, since it is added to the page here.
		page.addChild(getView());
		myIsAttached = true;
		// update runs after the flag is set and the view is on the page.
		update();
	}

	public void detach() {
		doDetach();
		DisplayObject view = getView();
		// The view object stays with the part, so a later attach can reuse it; only its parent
		// link is dropped.
		if (view.parent != null) view.parent.removeChild(view);
		myIsAttached = false;
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	public void onSchemeChange() {
	}

	/** Shows the text in txt, in the host's text colour; a null text hides txt. */
	protected void showText(TextField txt, String text) {
		txt.setVisible(text != null);
		if (text != null) txt.setText(text);
		// The colour is applied even when the field is hidden, so later text shows in the current
		// scheme.
		updateTextColor(txt);
	}

	protected void updateTextColor(TextField txt) {
		txt.setColor(myHost.getTextColor());
		txt.setAlpha(myHost.getTextAlpha());
	}

	protected abstract void doAttach();

	protected abstract void doDetach();

	public abstract void update();

	public abstract DisplayObject getView();
}
