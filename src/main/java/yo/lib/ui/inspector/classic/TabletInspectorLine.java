package yo.lib.ui.inspector.classic;

import rs.lib.controls.RsControl;
import rs.lib.pixi.DisplayObject;

/**
 * One line of the classic inspector. Attaching builds the view, puts it on a page and fills it,
 * so a line attached during layout shows current data at once.
 */
public abstract class TabletInspectorLine {
	protected ClassicInspector myHost;
	private boolean myIsAttached = false;

	public void attach(ClassicInspector host, RsControl page) {
		myHost = host;
		doAttach();
		page.addChild(getView());
		myIsAttached = true;
		update();
	}

	public void detach() {
		doDetach();
		DisplayObject view = getView();
		if (view.parent != null) view.parent.removeChild(view);
		myIsAttached = false;
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	public void onSchemeChange() {
	}

	protected abstract void doAttach();

	protected abstract void doDetach();

	public abstract void update();

	public abstract DisplayObject getView();
}
